/*
 * Shows a radio playlist and drives its playback through a bound AudioService, while a bound
 * AudioCacheService tracks per-track cache states. onCreate either builds the playlist straight
 * from resource arrays or, when those tracks can be expanded, asks the playlist manager service to
 * load or expand it. The manager's results arrive as local broadcasts to PlaylistManagerReceiver,
 * which adopts the new playlist, syncs it into the audio service and refreshes the list. onStart
 * binds both services and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so UI code between those points checks services and cached views for null. Assigning a
 * track as a system sound can pass through the system write-settings screen and a storage
 * permission request, with the chosen sound and row carried across those callbacks in
 * pendingRequestCode and pendingTrackIndex.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener. Row taps therefore come back to onItemClick, and
 * long-presses come back to onCreateContextMenu.
 */
public class Shoutcastradio_1608032455_fd182cf520 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog for each id once, and
     * onPrepareDialog fills it before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches this code to
     * resume a sound assignment that was waiting on that screen.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    /**
     * The sound codes serve as storage permission request codes and as pendingRequestCode values.
     * onRequestPermissionsResult and requestSoundPermission map each one back to a RingtoneManager
     * type.
     */
    private static final int RINGTONE_CODE = 1;
    private static final int NOTIFICATION_CODE = 2;
    private static final int ALARM_RINGTONE_CODE = 3;

    /**
     * Keys in the file opened by getPlayerPreferences, not in this activity's own getPreferences
     * file, which holds the list position instead.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the saved-instance bundle. onSaveInstanceState writes them and onCreate reads them
     * back on a recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean initialLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last swatch color from onToolbarSwatchReady, also painted on the music controls' background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is stored even when the title view can't be found,
     * so it still goes into the bundle and can be compared with the no_track string by the audio
     * receiver.
     */
    private String statusText;
    /**
     * Set when the play service connects and cleared only in onDestroy. It keeps its value after
     * onStop unbinds, which is why onStart can update the UI before a new connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True after bindService to the cache service returns true, and again when its connection
     * fires. onStop unbinds only when it is set, so a bind that failed is never released.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation started each time the cache service connects. onStop cancels it so
     * it won't touch the list after the screen stops.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is set to 0 for each newly fetched item and
     * restored from the bundle after recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. applyStreamInfo or the asset fallback fills them, and
     * they go into the bundle so a recreated dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable, so onPrepareDialog still has an item to fetch when the progress dialog comes
     * back after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewBadHtml compares stream URIs against this value. A live stream whose URI equals it
     * skips the network query and shows empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource track arrays can be expanded by the playlist manager. onCreate uses it
     * to choose between the manager's asynchronous load and a resource-built playlist. onStop and
     * onRestart use it to decide whether to save or reload.
     */
    private boolean playlistExpandable;
    /**
     * refreshList and the play-service connection check this to decide whether to start track 0.
     * Whichever of them acts first clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, whose expanded action view serves as the progress animation. It is null
     * until the options menu is built, and stays null when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu replays
     * it, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and kept across recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK button and its cancel
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoHolder serviceTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds a station index, not a color. -1 means unset, onCreate fills it from
     * StationNames.getDefaultIndex, and both share paths pass it to StationNames.getName for the
     * fallback text.
     */
    int accentColor = -1;
    /**
     * The sound assignment in progress: a sound code and a row index, both -1 when nothing is
     * pending. They survive the settings screen and the permission dialog, and are reset once the
     * request is carried out, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is kept and reused, so a new message replaces the text on screen instead of
     * queuing another toast behind it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindingStarted is set as soon as
     * bindService is called. onStart skips binding if either is set, and onStop unbinds if either
     * is set, so a bind still in flight is neither repeated nor leaked.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Feature switches for the context menu. onCreateContextMenu and onContextItemSelected check
     * the same flags, so a disabled action is neither offered nor carried out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility to apply on the next blink tick. Each tick flips it, so the time text
     * alternates between visible and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the current thread's looper while the activity is constructed on the main thread,
     * so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. The first of refreshList
     * or the play-service connection that has both a playlist and a service plays it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the bound AudioService to this screen. On connect it decides whose playlist wins,
     * refreshes the now-playing UI and may start a pending auto-play or refresh track.
     */
    private class PlayServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Reads the service out of the binder. The code below still checks audioService for
            // null before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            updateNowPlayingUi();
            // A service already paused on this playlist starts the blinking at once, matching what
            // the Paused broadcast does later.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that is the same as ours, the service's
            // copy is adopted so its current index and state carry over. A different non-empty
            // service playlist is left in place. A null or empty one is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // Use the playlist from the audio service.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(newPlaylist);
                    }
                }
                else {
                    // Use the currently loaded playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // A requested auto-play takes priority over refreshPending and is consumed here,
                // so refreshList won't play it again. Both apply only when a playlist already
                // exists; otherwise refreshList handles them once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                // Without an auto-play request, a pending refresh starts from the first track.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    }

    /**
     * On connect it sets up the cache files and starts a CacheRefreshTask, which reconciles cache
     * states with the files on disk. On disconnect it only drops the bound flag.
     */
    private class CacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchCache runs before this screen's own cache file is merged in, so the merge
            // lands in the switched cache.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Shoutcastradio_1608032455_fd182cf520_cache.dat");
            // The activity must be set before execute, because doInBackground reads the playlist
            // and both services through it.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Shoutcastradio_1608032455_fd182cf520.this;
            cacheTask.execute();
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceTask = null;
            isCacheEnabled();
        }
    }

    /**
     * Each connection object is reused for bind and unbind, since unbindService must receive the
     * same instance that was passed to bindService.
     */
    private ServiceConnection playServiceConnection = new PlayServiceConnection();
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection();

    // Toggles the visibility of the time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // The seek listener only gets a service while it is playing this screen's playlist.
        // Otherwise it gets null.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Refreshes the seek bar and time text, then reposts itself one second later while the service
     * keeps playing. It stops rescheduling when playback ends, and onStop removes any queued run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 means none is known, so the time reads 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(formatTime(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    // Update again if audioService is playing.
                    if (audioService.isPlaying()) {
                        // With a seek bar the next run is queued on the bar. Without one it is
                        // queued on the time view below.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                hasTimeDisplay();
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setTimeText(formatTime(currentPos));
                } else {
                    setTimeText("0:00");
                }

                // Update again if audioService is playing.
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title, it appends the non-empty album, artist and
     * year in brackets, then a shareable URI after a space. For example, title "Song" with album
     * "A", artist "B" and no year gives "Song (A, B)". Without a title it uses the URI alone. A
     * null item, or one with neither title nor URI, gives "".
     */
    private String nowPlayingText(AudioItem currentItem) {
        String currentTitle = "";
        if (currentItem != null) {
            currentTitle = currentItem.title;
            // Parts are joined with ", " only between present values. Artist "B" and year "1999"
            // without an album give " (B, 1999)".
            if (currentTitle != null && currentTitle.length() > 0) {
                String albumTitle = currentItem.album;
                String artistTitle = currentItem.artist;
                String yearTitle = currentItem.year;
                boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean haveArtist = artistTitle != null && artistTitle.length() > 0;
                boolean haveYear = yearTitle != null && yearTitle.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    currentTitle += " (";
                    if (haveAlbum) {
                        currentTitle += albumTitle;
                        if (haveArtist) {
                            currentTitle += ", " + artistTitle;
                        }
                        if (haveYear) {
                            currentTitle += ", " + yearTitle;
                        }
                    } else if (haveArtist) {
                        currentTitle += artistTitle;
                        if (haveYear) {
                            currentTitle += ", " + yearTitle;
                        }
                    } else {
                        if (haveYear) {
                            currentTitle += yearTitle;
                        }
                    }
                    currentTitle += ")";
                }

                // The URI is appended only after a title, never after the URI-only text below.
                if (currentItem.hasShareableUri()) {
                    if (currentTitle.length() > 0) currentTitle += " ";
                    currentTitle += currentItem.uri;
                }
            } else {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    currentTitle = currentItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; otherwise it stays empty.
        return currentTitle.length() > 0 ? getString(R.string.listening_to, currentTitle) : "";
    }

    /**
     * Makes sure storage may be written before a system sound is set. The code and row are stored
     * first because, when permission must be asked for, onRequestPermissionsResult reads them
     * later. With permission already granted, the sound is set at once and the pending state is
     * cleared.
     */
    private void requestSoundPermission(final int item, final int index)
    {
        // Stored before any dialog so that both the rationale path and the direct request can
        // reach the row later.
        pendingRequestCode = item;
        pendingTrackIndex = index;

        // See if we've already been given permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // See if we should show a rationale for requesting permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks first. OK requests permission with the stored code.
                // Cancel, any other button or back clears the pending state.
                confirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1608032455_fd182cf520.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }}, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code is the sound code itself, which lets onRequestPermissionsResult
                // pick the matching RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, item);
            }
        }
        else {
            // An item code other than the three sound codes sets nothing, but the pending state is
            // still cleared.
            switch (item){
                case RINGTONE_CODE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
                case NOTIFICATION_CODE:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case ALARM_RINGTONE_CODE:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given age
     * limit in milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts,
     * and NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistService(final long expirationMilliSecs) {
        Intent completionIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1608032455_fd182cf520_PlaylistManager.class);
        completionIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608032455_fd182cf520_playlist.json");
        completionIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliSecs);
        startService(completionIntent);
    }

    /**
     * Finishes a stream info query. The task and pending item are cleared right away. Showing the
     * dialog is posted to the main-thread handler, so it runs on the main thread whichever thread
     * calls this.
     */
    void showStreamInfo(final AudioItem originalItem, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The progress dialog is removed before the info dialog is shown, so the two never
            // overlap. After removeDialog it is also rebuilt fresh next time.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyStreamInfo(originalItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(originalItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be separate
     * objects, then stores the name. That lets getShuffleMode and later playlists pick it up.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        // The service copy is updated even when it is a different playlist from this screen's.
        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so the stored mode is in place before a toast reports it.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Remember the shuffle mode.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) showToast(toastString);
    }

    /**
     * The service gets the mode through its own setter, and the local playlist gets it directly.
     * The name is stored so PlaylistManagerReceiver can reapply it to newly loaded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Remember the repeat mode.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) showToast(toastString);
    }

    /**
     * Fills the dialog fields for a live stream. With stream info, the station title is followed
     * by two line breaks and the current song, and the shoutcast block lists status, listeners,
     * peak, max and bitrate on separate lines. Artist, album and year are always cleared here.
     */
    private void applyStreamInfo(AudioItem originalItem, StreamInfo streamInfo) {
        String shoutcastText;
        // streamInfo is compared with != against StreamInfo.empty(), that is, by reference, so
        // only that object takes the empty branch.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // For example, station "Radio X" playing "Tune" gives "Radio X", an empty line, then
            // "Tune". With an empty song title, only the station title is used.
            if (streamInfo.getSongTitle().length() > 0)
                trackTitle = originalItem.title + eol + eol + streamInfo.getSongTitle();
            else trackTitle = originalItem.title;

            // A status of 0 is shown as offline, and any other value as online.
            String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // The current-listeners line takes two numbers, current and unique listeners, in that
            // order.
            shoutcastText = status + eol
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners)) + eol
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + eol
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + eol
                    + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        }
        else {
            trackTitle = originalItem.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = originalItem.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void confirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows either play or pause. A service playing some other playlist counts as not playing, so
     * this screen then offers play. The buttons are looked up lazily and skipped if missing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean hasSeekBar() {
        return false;
    }

    /**
     * True only when the service is present, the file name is non-empty and the cache path for it
     * exists on disk.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String filename) {
        return service != null && filename != null && filename.length() > 0
                && new File(service.getCachePath(filename)).exists();
    }

    /** The track info helpers: the finished task is let go. */
    void hideTrackInfoProgress() {
        infoTask = null;
    }

    /** No item is waiting for track info any more. */
    void resetTrackInfoState() {
        pendingItem = null;
    }

    /**
     * Puts the next track info dialog at the top by clearing the remembered scroll.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null url that differs from lastBadHtml, including every non-null url while
     * lastBadHtml is null.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Sends the user to the system write-settings screen for this package when the grant is
     * missing. The code and row are stored so onActivityResult can continue with
     * requestSoundPermission. Cancel, back or any other button clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        confirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }}, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Applies the remembered state of the service playlist to the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist already matches ours, only the playback state is
                // copied below and the index is left alone. If it matches neither ours nor the new
                // one, the method returns without handing anything to the service.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist, first as
                    // a whole item and then by URI. For example, if the playing item was at old
                    // index 3 but sits at 5 in the new list, newPosition becomes 5.
                    int newPosition = oldPlaylist.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.areSame(oldPlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newPosition = newPlaylist.indexOf(currentTrack);
                            if (newPosition == -1) {
                                // No match, so fall back to the URI.
                                newPosition = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    // A result of -1, or one out of range, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // The state is copied whenever the service had a playlist, including when the
                // index step was skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no earlier service playlist, the new one is handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private void applyThemeColor(int newColor) {
        // -1 asks for the toolbar theme's text color. If that theme attribute resolves to 0,
        // primaryColor keeps its earlier value.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = newColor;
            }
        } else {
            primaryColor = newColor;
        }

        // secondaryColor equals primaryColor unless the toolbar theme supplies an accent derived
        // from it.
        secondaryColor = primaryColor;
        int toolbarColorsTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarColorsTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarColorsTheme), primaryColor);
        }

        ImageView imageView;

        // Tints the play, pause and stop icons and the title and time texts with the primary
        // color. Views missing from the layout are skipped.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * row isn't a live stream, and, for ringtones, that the device has telephony. Each failure
     * shows a long toast and stops. The work itself goes to SetRingtoneService.
     */
    private void setSystemSound(final int index, final int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                // Live streams can't be used as system sounds.
                if (item.type.isLiveStream()) {
                    Toast.makeText(Shoutcastradio_1608032455_fd182cf520.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without telephony can't use ringtones.
                if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Shoutcastradio_1608032455_fd182cf520.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, the playlist's folder and the RingtoneManager type.
                Intent setRingtone = new Intent(Shoutcastradio_1608032455_fd182cf520.this, SetRingtoneService.class);
                setRingtone.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                setRingtone.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtone.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(setRingtone);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached. Unlike trackTitleView and seekBar, onStop does not
     * clear this cache.
     */
    private void setTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) currentTimeView.setText(newText);
    }

    private static boolean hasTitleDisplay() {
        return true;
    }

    /**
     * Sets the index locally, then asks the service to play that row with a start intent carrying
     * the index. The adapter's item is checked first, so a row with no item does nothing beyond
     * the index change.
     */
    private void playTrackAt(final int index) {
        // Start playing with this track as the current one.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is read straight from recyclerView, so this needs onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Autoplay is switched off before the explicit play, so only the requested row is
            // started here.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(playIntent);

            // We're no longer waiting to update the UI with the newly playing track.
            trackTitleView = null;

            // With trackTitleView cleared above, updateNowPlayingUi rewrites the title. If the
            // service isn't bound yet, it is bound with the same intent, and onServiceConnected
            // then calls updateNowPlayingUi.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is set even when the view is missing, so the text is still saved in the bundle
     * and restored in onCreate.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) trackTitleView.setText(newText);
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Returns OFF when nothing is stored. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Maps a RingtoneManager type to its display string. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int titleId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type){
                case RingtoneManager.TYPE_RINGTONE:
                    titleId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    titleId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            titleId = R.string.alarm_sound;
        }
        return getString(titleId);
    }

    /**
     * Yields "radio_event".
     */
    private static String buildAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a new playlist, built with this screen's name and owner, as the manager's current
     * one. It then asks the manager service to expand the resource track arrays and save the
     * result to the JSON file. The PLAYLIST_EXPANDED broadcast brings the result back.
     */
    private void expandPlaylist() {
        Intent completionIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1608032455_fd182cf520_PlaylistManager.class);

        // The playlist is set on the manager before the service starts, because the intent carries
        // only resource ids and the file name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1608032455_fd182cf520/radio_playlist_71";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat starts OFF here. PlaylistManagerReceiver reapplies the stored repeat and shuffle
        // modes when the result arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1608032455_fd182cf520_PlaylistManager.setCurrentPlaylist(builder.build());

        completionIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1608032455_fd182cf520_track_files);
        completionIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1608032455_fd182cf520_track_titles);
        completionIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1608032455_fd182cf520_track_descriptions);
        completionIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1608032455_fd182cf520_track_types);
        completionIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608032455_fd182cf520_playlist.json");
        completionIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The animation started here stops on PLAYLIST_EXPANDED, on an ERROR broadcast with
        // ERROR_EXPANDING, or in onStop.
        startService(completionIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved row. When both playlist and service exist, it consumes an auto-play
     * request or a pending refresh. Either one starts playback only if the service is stopped, or
     * paused on another playlist, so audio already playing is not interrupted here.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as both click and context-menu listener, so rows report
        // back to onItemClick and onCreateContextMenu.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1608032455_fd182cf520));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The auto-play request is cleared even when playback was not started.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no pending refresh, the method returns before clearing anything.
                if (!refreshPending) return;
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * The player-wide shuffle and repeat settings live in this one named file. getPreferences
     * holds only this activity's list position and playback snapshot.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode, then the local playlist's mode, then the service's mode, and
     * finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getPlayerPreferences().getString(KEY_SHUFFLE_MODE, null);
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            // Try to use the shuffle mode saved in the current playlist.
            if (playlist != null) {
                // The local playlist's mode is used even when it is null; the service and
                // SEQUENTIAL are tried only when there is no playlist.
                shuffleMode = playlist.shuffleMode;
            }
            // Otherwise, try to use the shuffle mode from the audio service.
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode =  Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, the playback state name and the current index. onPause
     * and the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Get the current location in the list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example on an empty list, 0 is saved.
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save the playlist information.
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
     * Stops the timer and forces the time visible, since a tick may have left it hidden. Nothing
     * happens when the time view was never found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receivers, button updates and the seek listener use this to ignore a service that is playing
     * some other playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime write-settings check, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE rules a device out.
     */
    private boolean isPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress. When the menu isn't built yet,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    /**
     * Also drops any remembered request, so a later menu build won't start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing unless the service is on this playlist. It writes the title, time and buttons,
     * and restarts the one-second progress loop when the service is playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Without a current track, only the time is reset. The buttons below are still
            // updated.
            if (audioService.hasCurrentTrack()) {
                // The title is written only while trackTitleView is null, which is after
                // playTrackAt or onStop cleared it. Once the view is cached, titles set by
                // broadcasts are not overwritten.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ?
                        TimeFormatter.format(currentPosition) : "0:00");

                // The progress updater restarts itself while the service keeps playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progress loop running when this is
                    // called several times.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager and starts the SAVE action for the JSON file. The
     * playlist is set before the service starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent completionIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1608032455_fd182cf520_PlaylistManager.class);
        completionIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608032455_fd182cf520_playlist.json");
        Shoutcastradio_1608032455_fd182cf520_PlaylistManager.setCurrentPlaylist(playlist);
        startService(completionIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);

        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608032455_fd182cf520");
    }

    /**
     * Builds the long-press menu for a row. Each item's group id picks the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id carries the row index, which
     * onContextItemSelected reads back. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony, the same test setSystemSound
            // applies.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1608032455_fd182cf520_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: the grant is read from canWriteSettings, not from
     * resultCode. If it is granted and a sound is pending, the flow continues to the storage
     * permission step. If not, the pending choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                // An earlier cancel may have cleared the pending state, and then nothing further
                // happens.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop are sent to the service only once it is
     * known. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch(view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts the service at the local current index, or at 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608032455_fd182cf520");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service is on this playlist, the service moves to the previous track.
                // Otherwise only the local index moves and the list redraws, with no playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The current mode comes from getShuffleMode, so the stored preference decides
                // which way the toggle goes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // A missing playlist or a null repeat mode counts as OFF, so the first press turns
                // on repeat of one track.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                break;
            default:
                break;
        }
    }

    /**
     * The item id is the row index set in onCreateContextMenu, and the group id chooses the
     * action. An id of -1 and any unknown group go to super. Every handled group returns true,
     * even when its checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);

        Intent intent = null;
        PendingIntent service = null;

        switch (item.getGroupId()) {
            // Each sound entry goes through the write-settings screen first when that grant is
            // missing, and through the storage permission step otherwise.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(RINGTONE_CODE, id);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_CODE, id);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(NOTIFICATION_CODE, id);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_CODE, id);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(ALARM_RINGTONE_CODE, id);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_RINGTONE_CODE, id);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            // Shares the chosen row's text. When that row has neither title nor
                            // URI, it falls back to "listening to" plus the station name.
                            String shareSuffix = nowPlayingText(currentItem);
                            // nowPlayingText is empty for an item with neither title nor URI.
                            if (shareSuffix.length() == 0) {
                                shareSuffix = getString(R.string.listening_to,
                                        StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareSuffix);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            case 6: // Track info
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Only pendingItem is set here. The fetch itself starts in onPrepareDialog
                        // for the progress dialog.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // Download and play
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Only remote items that aren't live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Packs what the player needs to play this row later (index, playlist id,
                        // manager prefix, optional title and a pending load intent for the saved
                        // JSON playlist) into a PendingIntent that is handed to the download.
                        int requestCode = RequestCodes.next();
                        Playlist playlist2 = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null) intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                playlist2.id);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1608032455_fd182cf520_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty()) intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        Intent loadIntent = Shoutcastradio_1608032455_fd182cf520_PlaylistManager.newLoadIntent(this,
                                "Shoutcastradio_1608032455_fd182cf520_playlist.json");
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        service = PendingIntent.getService(this, requestCode, intent, 0);
                        if (service != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent with the
                            // autoplay flag and the pending play intent.
                            if (cacheService != null) cacheService.download(audioItem.uri, false, true, service);
                            else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }

                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608032455_fd182cf520");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A plain download is queued. Without a bound cache service it is sent as
                        // a DOWNLOAD intent with autoplay off.
                        if (cacheService != null) cacheService.queueDownload(audioItem.uri);
                        else {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play
            // Groups 14 and 15 both play the row.
            case 15:
                playTrackAt(id);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608032455_fd182cf520");
                break;
            case 16: // Pause
                if (audioService != null && this.playlist != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Delete
                boolean haveChange = false;
                if (audioService != null && this.playlist != null) {
                    // Deleting the playing row stops playback first. Either way the row's cache
                    // progress is reset to 0, and the list redraws only if something changed.
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(id), 0);
                        }
                        haveChange = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUri(id), 0);
                        haveChange = true;
                    }

                    if (haveChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Without a bound cache service, the delete is sent as an intent to the cache service
            // instead.
            case 19: // Delete download
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else cacheService.delete(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views, restores saved state, then gets a playlist in one of three ways. It asks the
     * manager to load or expand asynchronously, builds one from resources at once, or, while the
     * manager is busy, only restores flags and the animation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity-scope manager to avoid needing to use system-wide broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1608032455_fd182cf520_activity_title);

        // The radio controls are inflated into the stub before the buttons are looked up, since
        // the buttons live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking a
            // new one.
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

        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip a full relayout when item changes don't alter its
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A fresh instance starts with -1, so the default station index is filled in here.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // Restore the state if possible.
        boolean showingTrackInfoAtStart = false;
        if (savedInstanceState != null) {
            // A restored pendingItem also marks track info as showing, and that changes the age
            // passed to loadPlaylistService below.
            showingTrackInfoAtStart = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) showingTrackInfoAtStart = true;
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)  {
                setTrackTitle(statusText);
            }
            // The refresh flags come from the bundle here. They are recomputed below only when a
            // load can start now, or when this is a first creation.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent i = this.getIntent();
        if (i != null && savedInstanceState == null) {
            // Read on the first creation only, not on a recreation. The value is consumed by the
            // first refresh or service connection.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        // A load starts only when the manager isn't already loading or expanding, so a recreation
        // during a refresh doesn't start a second one.
        if (!Shoutcastradio_1608032455_fd182cf520_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether the playlist can be expanded from the web.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1608032455_fd182cf520_track_types,
                    R.array.Shoutcastradio_1608032455_fd182cf520_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the menu. The manager answers through
                // PlaylistManagerReceiver, and normally accepts a saved playlist up to a day old.
                needRefreshAction = true;
                // 0 is passed while track info was
                // showing.
                loadPlaylistService(!showingTrackInfo && !showingTrackInfoAtStart ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Load the playlist from resource data.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This name matches the one expandPlaylist uses for its manager playlist.
                builder.name = "Shoutcastradio_1608032455_fd182cf520/radio_playlist_71";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1608032455_fd182cf520_track_files,
                        R.array.Shoutcastradio_1608032455_fd182cf520_track_titles,
                        R.array.Shoutcastradio_1608032455_fd182cf520_track_descriptions,
                        R.array.Shoutcastradio_1608032455_fd182cf520_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                // The resource-built playlist is ready at once, so the list fills immediately.
                // audioService is still null in a new instance, so auto-play waits for the service
                // connection.
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // A manager already busy on a first creation still decides here whether the refresh
            // action is offered.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1608032455_fd182cf520_track_types,
                        R.array.Shoutcastradio_1608032455_fd182cf520_track_files);
            }

            // If refreshing is in progress, start the progress animation.
            if (Shoutcastradio_1608032455_fd182cf520_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle the ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog. onPrepareDialog
     * fills the content before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // User clicked Done.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User clicked Back.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog stays up while the info task runs. Cancelling
                // it with back stops the task and removes the dialog, so the next request creates
                // a new one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task is cancelled with interruption allowed, and the dialog is
                        // removed so its next showing starts from onCreateDialog again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The share action is pinned to the toolbar with its icon, or removed when the share action is
     * disabled. The refresh item is kept only when needRefreshAction is set, and then replays a
     * remembered animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The menu item is captured so start and stop of the refresh animation can act on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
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
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, content);
    }

    @Override
    public void onDestroy() {
        // Cancels the info task and drops the pending item and the service reference. This is the
        // only place audioService is cleared.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Shuffle choices leave handled false, so super also sees them.
     * Repeat choices are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so refreshList returns to the same row once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608032455_fd182cf520");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share:
                String shareSuffix = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, then
                // appends a shareable URI. Without a current service track, the local current item
                // is used. An empty result falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String shareTitle = audioService.getNowPlayingText();
                    if (shareTitle != null && shareTitle.length() > 0 &&
                            !shareTitle.equals(getString(R.string.no_track))) {
                        shareSuffix = getString(R.string.listening_to, shareTitle);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.hasShareableUri()) {
                        if (shareSuffix.length() > 0) shareSuffix += " ";
                        shareSuffix += shareItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only reached when the service has no current track and the local playlist
                    // has a current index.
                    shareSuffix = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareSuffix.length() == 0) {
                    shareSuffix = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareSuffix);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback snapshot each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the dialog before it shows, or starts the info fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs only while showingTrackInfo is set, so a dialog restored after being closed
                // keeps its old content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        }
                        else textView.setText(getString(R.string.track_has_no_title));
                    }

                    // Each optional section (artist, album, year, shoutcast, description) shows
                    // its heading, divider and text only when its text is non-empty. Otherwise all
                    // three are set GONE, so a reused dialog drops sections left from the previous
                    // track.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position, which may come from the state bundle.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier would be limited by the old content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch that suits the item. Live streams query stream stats, assets open a
            // descriptor on the asset file, and any other item goes to RemoteTrackInfoTask. The
            // task is kept in infoTask so a cancel can stop it.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem originalItem = pendingItem;
                if (originalItem != null) {
                    // Live streams are tested first, before the asset check.
                    if (originalItem.type.isLiveStream()) {
                        // Only query the stream if its URL hasn't failed before.
                        if (isNewBadHtml(originalItem.uri)) {
                            // A live stream whose URI differs from lastBadHtml is queried over the
                            // network.
                            pendingItem = originalItem;
                            StreamInfoTask.DownloadListener streamCallback = new Shoutcastradio_1608032455_fd182cf520_DownloadListener(this, originalItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{originalItem.uri});
                            break;
                        }
                        // A URI equal to lastBadHtml gets empty info at once, so the dialog shows
                        // only the title and description.
                        showStreamInfo(originalItem, StreamInfo.empty());
                        break;
                    }

                    pendingItem = originalItem;
                    TrackInfoCallback callback = new Shoutcastradio_1608032455_fd182cf520_TrackInfoCallback(this, originalItem);
                    if (originalItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String assetName = originalItem.uri;
                            String folderName = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            // The asset path joins the folder and the URI, for example folder
                            // "audio" and "a.mp3" give "audio/a.mp3". An empty or null folder
                            // leaves "a.mp3". Without a playlist, DEFAULT_AUDIO_FOLDER is used.
                            String path = folderName != null && !"".equals(folderName) ? folderName + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException exc) {
                            // If the asset can't be opened, the dialog shows the item's own title,
                            // album, artist, year and description, with no shoutcast section.
                            exc.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackTitle = originalItem.title;
                                        trackAlbum = originalItem.album;
                                        trackArtist = originalItem.artist;
                                        trackYear = originalItem.year;
                                        trackShoutcast = "";
                                        trackDescription = originalItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // The remote task gets the item's URI and reports through the same callback as
                    // the asset task.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{originalItem.uri});
                }
                else if (handler != null) {
                    // With no pending item the progress dialog is removed. The removal is posted,
                    // so it runs after the current showDialog call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound code from requestSoundPermission. On a grant, the matching
     * sound is set for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int soundType;

        switch (requestCode) {
            case RINGTONE_CODE:
                soundType = RingtoneManager.TYPE_RINGTONE;
                // An empty result array, as after an interrupted request, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, soundType);
                }
                break;
            case NOTIFICATION_CODE:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, soundType);
                }
                break;
            case ALARM_RINGTONE_CODE:
                soundType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared whatever the outcome, including for codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, it acts on the status the manager last stored. EXPANDED expands
     * again, and SAVED reloads with a one-day age limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1608032455_fd182cf520_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the track info dialogs, the refresh flags and the title
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Remember whether we're waiting for track info to load.
        if (pendingItem != null) {
            // The key is absent when no fetch is pending, so onCreate's getParcelable returns
            // null.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

        // Remember if we're showing track info.
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Remember the scroll position if necessary.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is read from the live dialog view only while it is showing. Otherwise the
            // key is absent and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the now-playing UI.
     * The play binding finishes asynchronously in PlayServiceConnection. The final UI update acts
     * only if audioService is still known from an earlier binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Bind to the service.
        if (!serviceBound && !bindingStarted) {
            // The START intent carries the player type. bindingStarted is set first, so a second
            // onStart before the connection arrives doesn't bind again.
            bindingStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The return value of bindService is kept, so a bind that failed is not unbound in onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast handlers.
        if (audioReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // clears the field, so registrations don't pile up.
            IntentFilter clientFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            clientFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            clientFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            clientFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            clientFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            clientFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, clientFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter clientFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            clientFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            clientFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, clientFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter clientFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            clientFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            clientFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            clientFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            clientFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.ERROR");
            clientFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, clientFilter);
        }

        // Update the now playing text and related UI.
        updateNowPlayingUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist, cancels the cache task, unbinds both
     * services, unregisters the receivers and stops the progress loop, the blinking and the
     * refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes to
        // the JSON file don't overlap.
        if (playlistExpandable && !Shoutcastradio_1608032455_fd182cf520_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any pending cache refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unbind from the service.
        if (serviceBound || bindingStarted) {
            // A bind still in flight is released too. Both flags are cleared so the next onStart
            // binds again.
            unbindService(playServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        // Unregister broadcast handlers.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop is stopped, and stopBlinking leaves the time text visible.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        // Remove references to UI elements.
        trackTitleView = null;
        // The cached title view and seek bar are dropped, so the next start looks them up again
        // and updateNowPlayingUi rewrites the title.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The accentColor parameter here is a color and shadows the station-index field of the same
     * name. It goes to applyThemeColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 leaves the controls' background and toolbarColor as they were.
        if (swatchColor != -1) {
            // Remember the toolbar color.
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the manager's outcomes. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored repeat and shuffle modes, sync it into the service and refresh the
     * list. LOADED also saves it and updates the now-playing UI. NOT_LOADED falls back to
     * expanding, and an ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaying is taken before the playlist is replaced, because it compares the service
            // with the old playlist. A service with no playlist counts as ours.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether the service is playing this playlist.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Both modes are read before the swap, since getShuffleMode may fall back to the
                // old playlist's mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager holds the loaded playlist. A null one leaves the screen unchanged
                // apart from the early return.
                Playlist clone = Shoutcastradio_1608032455_fd182cf520_PlaylistManager.getCurrentPlaylist();
                if (clone != null) {
                    playlist = clone;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may return without handing anything over. The isPlaying
                    // step below then hands the playlist to the service when the service was on
                    // the old one.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI to reflect the playing state.
                    hasSeekBar();
                    hasTimeDisplay();
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // No saved playlist to load, so the playlist is rebuilt by expanding, which also
            // starts the refresh animation.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as LOADED, but without saving, because the expand request
                // already asked the manager to save.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist clone = Shoutcastradio_1608032455_fd182cf520_PlaylistManager.getCurrentPlaylist();
                if (clone != null) {
                    playlist = clone;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }
            // SAVED needs no action. Only ERROR is inspected, and an unknown status name makes
            // valueOf throw IllegalArgumentException.
            if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Shoutcastradio_1608032455_fd182cf520.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
            isCacheEnabled();
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. Every action is ignored while the
     * service is on some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure this is about the playlist we're currently playing.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button early and zeroes the progress. Stopped resets
                // progress and may clear the title. Playing refreshes everything. Paused starts
                // the blinking.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no_track placeholder,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the whole list redraws, so row indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which shows 0:00.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(formatTime(currentPosition));
                    return;
                }
                hasTimeDisplay();
                int currentPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(currentPosition));
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTitleDisplay();
                String newText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title is already shown, new text is blanked instead.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // The text is not meaningful when stopped if the track title has been set.
                    newText = "";
                }
                setTrackTitle(newText);
                return;
            }
            // TRACK_CHANGED changes nothing here. An ERROR with a message replaces the title with
            // that message.
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set before execute. The task then reads the activity's playlist and services from its
         * worker thread.
         */
        Shoutcastradio_1608032455_fd182cf520 activity;

        /**
         * With a player, each row's cached flag is checked against its file, queued rows are
         * queued again when the network is up, and a PLAYING or STREAMING state not belonging to
         * the current item is set to STOPPED. The row actually playing then gets STREAMING,
         * PLAYING or PAUSED. Without a player only the file check runs. The result tells whether
         * any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            final AudioCacheService cacheService = activity.cacheService;
            if (currentPlaylist != null && cacheService != null) {
                // Network state is read once for the whole pass, not once per row.
                boolean downloadAllowed = NetworkState.isConnected();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean isThisPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem playingItem = isThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // pass between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(playingItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A cached flag is kept only while its file still exists.
                                // Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    // A cached flag survives only while the file still exists.
                                    // Otherwise the flag is dropped.
                                    if (!activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED row that isn't yet flagged cached gets the flag
                                    // if its file exists. Otherwise its state goes back to NONE.
                                    if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are queued again only when they are remote and not
                                // live streams, the same rule the download menu applies.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isPlayingItem)) {
                                    // A leftover PLAYING or STREAMING state is reset when the
                                    // service is on another playlist or this row isn't the one it
                                    // plays.
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isThisPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // The player decides the playing row's state: STREAMING or PLAYING
                                // while it plays, PAUSED while it is paused.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves the row's
                                    // state as it is and skips to the next row.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the cached flag and DOWNLOADED state are
                    // reconciled with the files on disk.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The whole list is redrawn once, and only when something changed and the task wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
