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

import com.mivorio.dev513556.app519050.AudioService.PlaybackState;
import com.mivorio.dev513556.app519050.CacheItem.CacheState;
import com.mivorio.dev513556.app519050.Playlist.AdvanceReason;
import com.mivorio.dev513556.app519050.Playlist.PlaylistSource;
import com.mivorio.dev513556.app519050.Playlist.RepeatMode;
import com.mivorio.dev513556.app519050.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, as the item click listener of the list rows
 * and as the builder of each row's context menu, so the PlaylistAdapter created in
 * refreshPlaylistView is given this activity three times.
 */
public class Radio251687 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    // Intent actions and extras for communicating with the audio service.
    private static final String ACTION_AUDIO_START =
        "com.mivorio.dev513556.app519050.audio.action.START";
    /**
     * Action of the play intent built for the download-then-play menu entry; the other play paths
     * take the action from audioService.getPlayAction() instead.
     */
    private static final String ACTION_AUDIO_PLAY =
        "com.mivorio.dev513556.app519050.audio.action.PLAY";
    /**
     * Every intent from this class that sets this extra puts the value 3, which is also the value
     * written into audioService.playerType.
     */
    private static final String EXTRA_PLAYER_TYPE =
        "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE";
    /**
     * Carries list.id on the deferred play intent of the download-then-play entry, beside the
     * track index that refers to that list.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev513556.app519050.extra.PLAYLIST_ID";
    /**
     * Carries Radio251687_PlaylistManager.getActionPrefix() on the deferred play intent, together
     * with the PendingIntent under EXTRA_PLAYLIST_LOAD_INTENT that reloads PLAYLIST_FILENAME
     * through the manager.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
        "com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
        "com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Track position inside the playlist; put by the play button, by playTrack and by the deferred
     * play intent, each time next to the list handed to the service.
     */
    private static final String EXTRA_TRACK_INDEX =
        "com.mivorio.dev513556.app519050.extra.TRACK_INDEX";
    /**
     * Read from POSITION_CHANGED broadcasts; the same int becomes the seek bar progress and,
     * through TimeFormatter.format, the time text, so both follow the service's position unit.
     */
    private static final String EXTRA_SEEK_POSITION =
        "com.mivorio.dev513556.app519050.extra.SEEK_POSITION";
    private static final String EXTRA_TITLE =
        "com.mivorio.dev513556.app519050.extra.TITLE";

    // Broadcast actions sent by the service.
    private static final String BROADCAST_STATE_CHANGED =
        "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
        "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED";
    /**
     * Registered in onStart, but AudioServiceReceiver has no branch that acts on it.
     */
    private static final String BROADCAST_TRACK_CHANGED =
        "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
        "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * Its ERROR_MESSAGE extra, when present, replaces the track title text.
     */
    private static final String BROADCAST_ERROR =
        "com.mivorio.dev513556.app519050.broadcast.ERROR";

    // Intent actions and extras for communicating with the audio cache service.
    private static final String ACTION_AUDIO_CACHE_DOWNLOAD =
        "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD";
    /**
     * Sent to AudioCacheService with EXTRA_FROM_URI only while the cache service is not bound;
     * when it is bound, cacheService.delete is called directly.
     */
    private static final String ACTION_AUDIO_CACHE_DELETE =
        "com.mivorio.dev513556.app519050.AudioCache.action.DELETE";
    /**
     * The track uri for the cache service's DOWNLOAD and DELETE intents; it is the AudioItem.uri
     * that also keys the cache records in CacheSyncTask.
     */
    private static final String EXTRA_FROM_URI =
        "com.mivorio.dev513556.app519050.extra.FROM_URI";
    /**
     * true on the download-then-play path and false on the plain download path.
     */
    private static final String EXTRA_AUTOPLAY =
        "com.mivorio.dev513556.app519050.extra.AUTOPLAY";
    /**
     * PendingIntent wrapping the play intent for the track, handed over with a download that
     * should end in playback.
     */
    private static final String EXTRA_AUTOPLAY_INTENT =
        "com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT";

    // Audio Cache service constants
    private static final String DB_NAME = "audio_cache.dat";
    /**
     * Merged right after switchCache(DB_NAME) when the cache service connects.
     */
    private static final String CACHE_FILE_NAMES = "Radio251687_cache.dat";

    // The playlist
    private Playlist playlist;
    /**
     * Name given to every playlist this activity builds itself, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Radio251687/radio_playlist_35";
    /**
     * The one file name used for loading, saving and expanding through
     * Radio251687_PlaylistManager, and for the reload PendingIntent of the download-then-play
     * path.
     */
    private static final String PLAYLIST_FILENAME = "Radio251687_playlist.json";

    /**
     * Null whenever it is not registered: onStart creates and registers it only when null and
     * onStop unregisters and clears it, so it is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Follows the same null-means-unregistered rule as playlistReceiver, for the ringtone
     * service's RINGTONE_SET and ERROR actions.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // For getting cache sync updates to the displayed playlist
    private CacheSyncTask cacheTask;

    /**
     * Null when unregistered; onStart and onStop handle it in step with playlistReceiver and
     * ringtoneReceiver.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set in onCreate, before onStart can run; all three receivers go through it, so they only get
     * broadcasts sent locally inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    // The audio service
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested;

    // The audio cache service
    private AudioCacheService cacheService;
    /**
     * Set true and false by cacheConnection; the cacheService reference itself is not cleared on
     * disconnect.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoHolder cacheObserver;

    /**
     * Preferences file for the shuffle and repeat settings under PLAYLIST_MODE and REPEAT_MODE;
     * the list scroll position goes instead into getPreferences, the activity's own file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.AudioActivity";

    /**
     * Keys written by saveListPosition into the activity's own preferences; restoreListPosition
     * reads only listIndex back, defaulting to 0, the top of the list.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";

    /**
     * Track to start once both playlist and service are available; -1 means none. Read from the
     * AutoPlayTrack extra on a fresh create and consumed by whichever of onServiceConnected and
     * refreshPlaylistView first sees both.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played as soon as playlist and service meet; onCreate starts it as
     * false and both consumers clear it after use.
     */
    private boolean playOnConnect;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * ARGB color for the control icons and texts, recomputed by applyToolbarColors; it keeps its
     * previous value when neither a swatch nor a toolbar theme color is available.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Accent derived from primaryColor in applyToolbarColors, falling back to primaryColor itself.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Last swatch received by onToolbarSwatchReady, used as the control bar background.
     */
    private int swatchColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string to decide whether a stale
     * title should be blanked.
     */
    private String statusText;
    /**
     * Whether the playlist comes through the manager by loading or expanding rather than being
     * built directly; onRestart and onStop act on the manager only when true.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh spinner should run but the menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed;
     * startRefreshSpinner and stopRefreshSpinner act on it.
     */
    private MenuItem refreshItem;

    /**
     * Station index for StationNames; -1 until onCreate asks for the default. It names the station
     * in the share text when no track text is available.
     */
    int themeIndex = -1;
    /**
     * These flags gate both the context menu entries and their handlers. With these initial values
     * only the share entry is added, and the ringtone entry also needs hasPhoneService().
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share item in the options menu as an always-shown action; when false the item is
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Pending sound request across the permission dialogs: 1 for ringtone, 2 for notification, 3
     * for alarm, -1 for none.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for permission, or -1; cleared together with
     * permissionRequestCode after each outcome.
     */
    private int permissionTrackIndex = -1;

    // Track info displays
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    /**
     * Managed dialog ids: showDialog creates each through onCreateDialog once and runs
     * onPrepareDialog every time it is shown, until removeDialog drops it.
     */
    private static final int DIALOG_TRACK_INFO_READY = 2;
    /**
     * True while the details dialog should be visible; cleared by its OK button or by cancelling
     * it, and saved across recreation so the dialog can come back.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the details dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the details text, captured in onSaveInstanceState and re-applied after
     * layout in onPrepareDialog; a new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the details dialog: set by setTrackInfo, rendered by onPrepareDialog, and saved
     * and restored with the instance state. Null or empty sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Saved as a parcelable, so a fetch interrupted by
     * recreation starts again when the loading dialog is prepared.
     */
    AudioItem pendingTrack;
    /**
     * Running details fetch; cancelled with interruption when the loading dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by isNewBadHtml: a live stream whose uri equals it gets empty info at
     * once instead of a new fetch. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // UI controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily on first use and onStop clears trackTitleView and
     * seekBar, so those two are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;

    private static boolean firstLaunch = true;

    /**
     * Shared by all instances; isParentReachable passes it this activity and "material".
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * The visibility the blink runnable applies next to the current time view, flipped on each run
     * so the time alternates between shown and hidden.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfoDialog and the fetch error paths post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Mirrors the service's broadcasts in the controls; each event is dropped unless the service
     * holds this activity's playlist, so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only status events for this activity's playlist are shown.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra is the name of a PlaybackState constant; valueOf throws
            // IllegalArgumentException for any other name and NullPointerException when the extra
            // is missing.
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String jsonState = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (PlaybackState.valueOf(jsonState)) {
                    // A track is starting: show the service's now-playing text and the pause
                    // button, stop the blink and put the seek bar and time back to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Back to the start; the title is blanked unless it is the no_track text,
                        // which is left showing.
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Refreshes title and time from the service and shows the pause button;
                        // updateNowPlaying also schedules the once-a-second progress updates when
                        // the time view exists.
                        usesSeekBar();
                        showsTimeText();
                        updateNowPlaying();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // The play button returns and the time text starts blinking.
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Without a seek bar only the time text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    showsTimeText();
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text is
                // blanked when the service is stopped and the title already shows something other
                // than no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    // Don't let old now playing text hang around.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                // Only ERROR reaches here; TRACK_CHANGED falls through with no action. The message
                // replaces the title only when present.
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the playlist
     * field, a failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only gets the new playlist if it has none or is playing this one.
                boolean changePlaylistInService = true;
                // Decided before the field changes, against the old playlist: the service is left
                // alone when it is absent or holds a different non-null list, and gets the new one
                // when it holds none or the same one.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changePlaylistInService = false;
                }

                // The shuffle and repeat modes of the received list are replaced by the saved
                // preferences; REPEAT_MODE defaults to OFF.
                final RepeatMode repeatMode = getDefaultRepeatMode();
                final ShuffleMode shuffleMode = getPlayOrder();

                // The list crosses over through the manager's static getter; with null the
                // receiver changes nothing.
                Playlist newList = Radio251687_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and state into the
                    // new list before the list is shown and written back to PLAYLIST_FILENAME.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();

                    if (changePlaylistInService) {
                        // Handed over again here when the pre-change check allowed it;
                        // audioService is known to be non-null on this path.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    usesSeekBar();
                    showsTimeText();
                    updateNowPlaying();

                    // Restarts the blinking time when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                    usesAudioCache();
                }
            }
            else if ("com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist file couldn't be loaded, or was too old.
                Radio251687.this.expandPlaylist();
            }
            else if ("com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision and hand-over as for a loaded list, but without saving here; the
                // EXPAND intent already passes SAVE_AFTER_EXPANDING.
                boolean changePlaylist = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    changePlaylist = false;
                }

                final RepeatMode repeatMode = getDefaultRepeatMode();
                final ShuffleMode shuffleMode = getPlayOrder();

                Playlist newList = Radio251687_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }

                // Runs whether or not a list arrived, so the spinner stops after every expansion
                // result.
                stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect. SAVED broadcasts reach no branch.
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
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
     * Reconciles the cache service's record for each playlist track with the files on disk and
     * with what the audio service is playing, off the main thread. The activity field must be set
     * before execute(); the result is a Boolean telling onPostExecute whether any record changed
     * and the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio251687 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
            boolean cacheChanged = false;

            if (list != null && activity.cacheService != null) {
                String uri;
                // A cached file counts as usable only on Wi-Fi, while queuing downloads again
                // needs any connection.
                final boolean canUseCache = NetworkState.isWifi();
                final boolean canDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Playback states are applied only when the service holds this same list;
                    // otherwise currentTrack is AudioItem.empty() and each item is compared with
                    // that.
                    final boolean listsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentTrack = listsMatch ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    // Checks cancellation each round, so onStop's cancel(true) ends the pass
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        boolean isCurrentTrack = item.matches(currentTrack);
                        // Tracks unknown to the cache service get no file checks. A cached flag is
                        // dropped when the file cannot be used now, off Wi-Fi or missing on disk.
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!(canUseCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setCached(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A finished download not yet flagged becomes cached when its file
                                // is usable; otherwise its record goes back to NONE. Both count as
                                // a change.
                                if (canUseCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setCached(uri, true);
                                }
                                else {
                                    activity.cacheService.setState(uri, CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheState cacheState = cacheItem.state;
                            // QUEUED downloads are queued again when a connection exists, only for
                            // remote tracks that are not live streams.
                            if (canDownload && cacheState == CacheState.QUEUED) {
                                // Let the service try to download it again.
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheState.PLAYING ||
                                      cacheState == CacheState.STREAMING) &&
                                     (!listsMatch || !isCurrentTrack)) {
                                // A record still marked PLAYING or STREAMING for a track that is
                                // not current in the service's list is set to STOPPED.
                                activity.cacheService.setState(uri, CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves the record as it is and
                        // marks no change.
                        if (listsMatch && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setState(uri, CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setState(uri, CacheState.PAUSED);
                            }
                            cacheChanged = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left untouched.
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (canUseCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setCached(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (canUseCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setCached(uri, true);
                                }
                                else {
                                    activity.cacheService.setState(uri, CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // false when there was no playlist or no cache service.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled pass redraws nothing, even if records changed before the cancel.
            if (!isCancelled() && cacheChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Picks up the bound AudioService, shows its state and reconciles playlists: the activity
     * adopts the service's instance of the same list, or gives its own list to a service that has
     * none.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the code below
            // null-checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            showsTimeText();
            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                // A service already holding a different non-empty list keeps it, and
                // isPlayingThisPlaylist then keeps that playback out of these controls.
                if (oldList != null && oldList.size() != 0) {
                    if (playlist.isSamePlaylist(oldList)) {
                        // Adopting the service's instance makes the activity and the service share
                        // one object, so index and state changes made on either side show in both.
                        playlist = oldList;
                        audioService.playerType = 3;
                        // usesAudioCache() returns false, so autoplay is turned off.
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }
                else {
                    // The service has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();

                // A pending AutoPlayTrack wins over playOnConnect, and both are cleared so neither
                // fires again on a later connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                    return;
                }
                if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // switchCache runs before mergeCache, so the merge happens with DB_NAME already
            // selected.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(DB_NAME);
            cacheService.mergeCache(CACHE_FILE_NAMES);
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag and the observer; cacheService keeps its reference.
            cacheBound = false;
            cacheObserver = null;
            usesAudioCache();
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between VISIBLE and INVISIBLE; stopBlinking forces it
            // back to VISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Fixed switch answering true; callers that only call it as a statement drop the result.
     */
    private static boolean showsTimeText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Fixed switch answering false; as a value it is passed to setAutoPlay, turning autoplay off.
     */
    private static boolean usesAudioCache() {
        return false;
    }

    private static boolean usesSeekBar() {
        return false;
    }

    /**
     * Reads REPEAT_MODE from the audio preferences, defaulting to OFF; a stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getDefaultRepeatMode() {
        return RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * true only for a non-null url that differs from lastBadHtml; a null url gives false, which
     * leads to empty stream info without a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * false without a cache service or with a null or empty name; otherwise asks the file system
     * whether the cache path for that name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Starts flipping the time view's visibility through blinkTimer; stopBlinking ends it.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing while currentTimeView has not been looked up yet; otherwise stops the timer and
     * leaves the time shown, since a stop could land on the hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, then puts both it and the time text back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Builds the line used for sharing. With title T, album A, artist B and year Y the result is
     * "T (A, B, Y)". Without an album it is "T (B, Y)", and with only a year it is "T (Y)". A
     * shareable link adds " " plus the uri. Without a title only the uri is used, with no
     * metadata. A non-empty result passes through the listening_to format; an empty one stays
     * empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    // title is non-empty on this branch, so the uri is always separated from it by
                    // a space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Records the pending request, then either sets the sound at once when WRITE_EXTERNAL_STORAGE
     * is already granted, or asks for it with soundType as the request code so
     * onRequestPermissionsResult can map 1, 2 and 3 back to a sound type.
     */
    private void requestStoragePermissionForSet(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request waits for the user's OK in the
            // dialog from showPermissionRationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK asks for the permission with the stored code; Cancel and any
                            // other button drop the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio251687.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                // Dismissing the dialog without a button also drops the pending request.
                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    };
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),onClickListener,onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    soundType);
            }
        }
        else {
            // Permission already granted: 1, 2 and 3 map to the ringtone, notification and alarm
            // types; any other code sets nothing. The pending request is cleared either way.
            switch (soundType) {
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
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing the maximum file age in milliseconds;
     * PlaylistManagerReceiver listens for PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxFileAge) {
        Intent loadIntent = new Intent(
            "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.action.LOAD",
            null,this,Radio251687_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",maxFileAge);
        startService(loadIntent);
    }

    /**
     * Takes a fetch result from any thread and posts the swap from the loading dialog to the
     * details dialog to handler. The task and pending track are cleared first, so
     * onSaveInstanceState no longer records a fetch in progress.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is removed, not only dismissed, so the next
                    // showDialog(DIALOG_TRACK_INFO_LOADING) creates it anew.
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    setTrackInfo(item, info);
                    // A new result opens at the top of the text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_READY);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info; artist, album and year are
     * set empty here, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String msg;
        // The StreamInfo.empty() instance counts as no info; it is compared by identity.
        if (info != null && info != StreamInfo.empty()) {
            String endl = System.getProperty("line.separator");

            // With a song title the dialog title becomes the item title, two line separators, then
            // the song: item "Radio A" and song "Tune" give "Radio A", a blank line, "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + endl + endl + info.getSongTitle() : item.title;

            // One line per value, joined by the platform line separator: online when status is
            // nonzero and offline otherwise, then current and unique listeners, peak, maximum and
            // bitrate.
            msg = getString(info.status != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline) + endl
                + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + endl
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + endl
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + endl
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            msg = "";
        }
        trackInfoShoutcast = msg;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item description fills the scrollable section in both cases.
        trackInfoDescription = item.description;
    }

    /**
     * Lets code outside this class drop the fetch state without touching the dialogs.
     */
    static void resetTrackInfoState(Radio251687 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
    }

    /**
     * Resets the details scroll offset so the next showing opens at the top.
     */
    static void prepareTrackInfoDialog(Radio251687 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoViews(Radio251687 radio) {
        // The views are filled from the fields in onPrepareDialog; an open view is laid out again.
        if (radio.trackInfoView != null) {
            // Lays the open details view out again after its fields change.
            radio.trackInfoView.requestLayout();
        }
    }

    // Hands a newly loaded playlist to the service, keeping its current track.
    private void syncServicePlaylist(Playlist newList) {
        // Only a bound service and a non-null list are handled. When the service holds a list, the
        // new one receives its current index and playback state; when that list is a different
        // playlist altogether, nothing is handed over.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Callers assign the playlist field to newList before calling, so this compares
                // the service's list with the new one; when matches is true the index carry-over
                // is skipped and only the state is copied.
                if (!serviceList.matches((Object) playlist)) {
                    // A service busy with another playlist keeps it untouched.
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service list's index is trusted only while its item is the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // by indexOf and then by uri. Example: the service list at 4 holds track A and
                    // the service plays A, so 4 is kept; if it plays B, B's position in the new
                    // list is used.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list before the list replaces
                // the service's.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Saved state is read back in onCreate; this only defers to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's list objects, which may be
     * the same object, then commits PLAYLIST_MODE synchronously so getPlayOrder returns it next
     * time. A null or empty message shows no toast.
     */
    private void setPlayOrder(ShuffleMode newShuffleMode,String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist playlistFromService = audioService != null ? audioService.getPlaylist() : null;
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = newShuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Like setPlayOrder for the repeat mode: the service is told through setRepeatMode, the
     * activity's list is updated, and REPEAT_MODE is committed for getDefaultRepeatMode.
     */
    private void setRepeatMode(RepeatMode newRepeatMode,String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio","Play","Radio251687");
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 details, 1 ringtone,
     * 2 notification, 3 alarm, 4 share; onContextItemSelected decodes the same pairs. An invalid
     * position gives an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also needs a phone radio, as reported by hasPhoneService.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Sets up the controls and list, restores saved state, then either builds the playlist from
     * resources or asks the manager for it; playback hookup waits for the binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251687_activity_title);

        // The control bar is a ViewStub replaced by radio_controls; if inflation yields nothing
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons route clicks to onClick; each is looked up only if still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio251687.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio251687.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio251687.this);
        }
        // The listener is attached here, but the seekBar field is filled later by resetSeekBar.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // recycler is assumed present in audio_main; the adapter is set later by
        // refreshPlaylistView.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        // Check whether we're recreating a previously destroyed instance
        boolean showingInfo;
        // Keys read here match those written in onSaveInstanceState, including the LastBad7Html
        // spelling; changing one side alone loses the value.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was in progress counts as a showing dialog, which also sets the file
            // age limit below to 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            // The restored title is shown again right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh create, so recreation after a rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }
        playOnConnect = false;

        // When the manager is not already loading or expanding, the playlist is either requested
        // from the file or built here synchronously from the four resource arrays.
        if (!Radio251687_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio251687_track_types,R.array.Radio251687_track_files);
            if (playlistExpandable) {
                // Without a dialog to restore the limit is 86400000 ms, that is 24 × 60 × 60 ×
                // 1000, one day.
                refreshNeeded = true;
                // Skip the age check while a track info dialog is being restored.
                loadPlaylistFile(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                // A list that is not expandable is built straight from the file, title,
                // description and type arrays with repeat OFF and the saved shuffle order, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Radio251687_track_files,
                    R.array.Radio251687_track_titles,
                    R.array.Radio251687_track_descriptions,
                    R.array.Radio251687_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy: the flags are computed only on a fresh create, since restored
            // values are already set, and the list arrives later by broadcast.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio251687_track_types,R.array.Radio251687_track_files);
            }
            // An expansion already running shows the refresh spinner, deferred until the menu
            // exists if needed.
            if (Radio251687_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the ad banner
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors use the toolbar theme's text color.
        applyToolbarColors(-1);
    }

    /**
     * -1 means no swatch: the control bar background stays as it is while the text and icon colors
     * are recomputed from currentColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int currentColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(currentColor);
    }

    /**
     * Creates the two managed dialogs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id){
            case DIALOG_TRACK_INFO_LOADING: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops a running fetch with interruption and removes the dialog, so
                // the next request creates it again.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO_READY: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // brought back after recreation.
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the menu, keeps share as an always-shown action and keeps refresh only when
     * refreshNeeded; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is recorded only while the item stays; with it null, spinner requests are
        // deferred through refreshSpinning.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adSpace = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adSpace);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles repeat modes, shuffle order, refresh, jump to the current track, stop and share.
     * Unhandled items, and shuffle items whose handled flag stays false, go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items apply only with a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Shuffle changes need no playlist; the preference is saved either way.
            case R.id.shuffle_mode_off: {
                setPlayOrder(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlayOrder(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding, and refreshPlaylistView restores
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251687");
                handled = true;
                break;
            }

            // Shows the no_current_track message without scrolling.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio251687.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String msg = "";
                // With a current track in the service, the text is its now-playing text in the
                // listening_to format plus the shareable uri. Example: text "Tune" and uri u give
                // listening_to("Tune"), a space, then u. The no_track placeholder is not shared.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else {
                    // Not playing. Share the currently selected track instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a service track, the selected track of this list is described by
                        // buildNowPlayingText.
                        AudioItem audioItem = playlist.getCurrentItem();
                        String nowPlaying = buildNowPlayingText(audioItem);
                        if (nowPlaying.length() > 0) {
                            msg += nowPlaying;
                        }
                    }
                }
                // Nothing to describe, so the station name is shared instead.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track whenever the activity leaves the front.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId,dialog);
        switch (dialogId) {
            // Fills the details dialog from the saved fields. Artist, album, year, stream info and
            // description each show their heading, divider and text only when non-empty, and hide
            // all three otherwise.
            case DIALOG_TRACK_INFO_READY: {
                // Skipped when the dialog is no longer wanted or its view is gone.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // An empty title shows the track_has_no_title text.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                }
                else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                }
                else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the text has its
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
                break;
            }
            // Starts the fetch for pendingTrack each time the loading dialog is shown: live
            // streams use StreamInfoTask, assets AssetInfoTask and other tracks
            // RemoteTrackInfoTask, each with a listener bound to this activity and the item.
            case DIALOG_TRACK_INFO_LOADING: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml, or has none, gets empty info at
                        // once without a fetch.
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfoDialog(item,StreamInfo.empty());
                            return;
                        }
                        pendingTrack = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio251687$StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        pendingTrack = item;
                        TrackInfoCallback listener = new Radio251687$TrackInfoLoaded(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // Asset path is the playlist folder, or the default folder without
                                // a playlist, joined with the uri: folder "audio" and uri "a.mp3"
                                // give "audio/a.mp3", and an empty folder leaves the uri as is.
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                // An asset that cannot be opened ends the fetch: state is cleared
                                // and the loading dialog removed on the main thread.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending track, so the dialog is removed and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_LOADING);
                                Toast.makeText(Radio251687.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestStoragePermissionForSet and map to ringtone, notification
     * and alarm; a denial or an empty result array sets nothing. Other codes go to the base class,
     * and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex,RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex,RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Coming back from stopped, an expandable list is refreshed from the manager's last status:
     * EXPANDED expands again, SAVED reloads the file with the one-day limit, any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus listStatus = Radio251687_PlaylistManager.getStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried over a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and refresh state that onCreate reads back. The scroll offset is
     * taken from the live view only while the dialog shows; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the three receivers and shows the current playback state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 travel with the binding intent.
            Intent intent = new Intent(ACTION_AUDIO_START,null,this,AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE,3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until the service is bound and holds this list; onServiceConnected calls it
        // again.
        updateNowPlaying();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy, stops the cache pass,
     * unbinds, unregisters the receivers, stops the time updates and drops the view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the expanded list, in case the activity isn't coming back.
        if (playlistExpandable && !Radio251687_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds also when the connection was requested but not yet established; both flags are
        // cleared so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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
        stopBlinking();
        // Removes a pending progress update posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh spinner while the activity is not visible.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the content layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker with this activity and "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this,"material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes from requestWriteSettingsForSet: when writing settings is now allowed
     * and a request is still pending, the storage step follows; otherwise the pending request is
     * dropped. Every result is passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermissionForSet(permissionRequestCode,permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * The item id carries the track index and the group id the action, as set up in
     * onCreateContextMenu; id -1 and unknown groups go to the base class. Handled groups return
     * true even when their gate stops them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Details: the item becomes pendingTrack and preparing the loading dialog starts the
        // fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound types 1 to 3 ask for write-settings permission first where needed, then
            // storage permission, then call setAsSound.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(1,trackIndex);
                    }
                    else {
                        requestWriteSettingsForSet(1,trackIndex);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(2,trackIndex);
                    }
                    else {
                        requestWriteSettingsForSet(2,trackIndex);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(3,trackIndex);
                    }
                    else {
                        requestWriteSettingsForSet(3,trackIndex);
                    }
                }
                break;
            }

            // Shares the row's track text, or the station name when the track has nothing to
            // describe.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                    StationNames.getName(this, themeIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Download then play, for remote tracks that are not live streams: a PLAY intent for
            // this track is wrapped in a PendingIntent and handed to the cache service, bound or
            // not.
            case 11: {
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes from RequestCodes.next() keep this PendingIntent
                        // and the reload one below apart, since PendingIntent matching uses the
                        // request code as well as the intent.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (list != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                            Radio251687_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        // Lets the deferred play intent carry a PendingIntent that reloads
                        // PLAYLIST_FILENAME through the manager.
                        Intent loadIntent = Radio251687_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Bound: call the service directly; otherwise start it with a DOWNLOAD
                            // intent holding the same uri, autoplay flag and PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio251687");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only: queued on the bound service, or sent as a DOWNLOAD intent with
            // autoplay off.
            case 12: {
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(ACTION_AUDIO_CACHE_DOWNLOAD,
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                        else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancels a download; only possible while the cache service is bound.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups play the track.
            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251687");
                break;
            }

            // Pause and stop act only on the track the service is currently on in this list.
            case 16: {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Resets the saved progress of the track to 0; when it is this list's current track in
            // the service, playback is stopped first. The rows are redrawn when anything was done.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, directly when bound or by a DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(ACTION_AUDIO_CACHE_DELETE,
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.delete(audioItem.uri);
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

    /**
     * Routes the control buttons: play, pause, stop, previous, next, shuffle and repeat.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play : {
                // Hands this playlist to the service and plays its current index, or 0 without a
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, Radio251687.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio251687");
                }

                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio251687.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio251687.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Previous and next go to the service when it holds this list; otherwise they only
            // move this list's selection and redraw the rows.
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(), null, Radio251687.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null, Radio251687.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                {
                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved order.
                    ShuffleMode shuffleMode = getPlayOrder();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setPlayOrder(ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlayOrder(ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            }

            case R.id.indicator_repeat: {
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
                    // new mode; a missing list or mode counts as OFF.
                    RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(
                                RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(
                                RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(
                                RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /*****
     * Start playback of the designated track.
     * @param position The track index, which is also its position
     */
    private void playTrack(int position) {
        // The index is set on the list first, so the selection moves even when nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // The adapter supplies the item; without an item or a service only the index change
        // remains.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }
        // The list is handed over with autoplay off, then the PLAY intent carries the position.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent
            (audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, position);
        startService(intent);

        // Reset until the next now playing text is received.
        trackTitleView = null;

        // Without a binding the same PLAY intent is used to bind, and onServiceConnected refreshes
        // the view once connected.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // Since trackTitleView was just cleared, updateNowPlaying takes the title from the
        // service.
        updateNowPlaying();
    }

    /*****
     * @return true if the service is playing this activity's playlist
     */
    private boolean isPlayingThisPlaylist() {
        // Checks only that the service holds the same playlist, whatever its playback state; false
        // while the service or playlist is missing.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 system settings may be written without asking; from there on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Records the pending request and asks the user; on OK the system's write-settings screen for
     * this package opens with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsForSet(int soundType,int trackIndex) {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            };
        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            onClickListener,onCancelListener);
    }

    /*****
     * Shows the text in the track title view.
     * @param text String to display
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is saved and restored
        // with the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /*****
     * Displays prepared playlist.
     */
    private void refreshPlaylistView() {
        // Creates the adapter on first use and swaps the playlist on later calls, then restores
        // the scroll position. A pending autoplay runs when the service is stopped, or paused on
        // another list: && binds tighter than ||, so a service paused on this list is not
        // restarted.
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio251687));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared even when no playback started.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without autoplay or playOnConnect the method ends here.
                if (!playOnConnect) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            playOnConnect = false;
        }
    }

    /**
     * Sends an intent to the playlist manager to expand the playlist from resources.
     */
    private void expandPlaylist() {
        // Puts an empty playlist with this activity's name and modes into the manager, then asks
        // it to expand from the four resource arrays and save to PLAYLIST_FILENAME; the result
        // comes as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent(
            "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio251687_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio251687_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251687_track_files);
        expandIntent.putExtra(
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251687_track_titles);
        expandIntent.putExtra(
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251687_track_descriptions);
        expandIntent.putExtra(
            "com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251687_track_types);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Opened in private mode under PREFS_NAME.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return current shuffle mode setting, the saved one first
     */
    private ShuffleMode getPlayOrder() {
        // The saved PLAYLIST_MODE comes first; without one the playlist's mode is used, then the
        // service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        ShuffleMode shuffleMode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            shuffleMode = ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first completely visible row together with the playlist's playback state
            // name and current index.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is stored instead.
            firstItem = firstItem != RecyclerView.NO_POSITION ? firstItem : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * false only when the telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * External storage counts only in the MEDIA_MOUNTED state, not when mounted read-only.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks mounted storage, a playlist, a valid item, a track that is not a live stream and, for
     * ringtones, a phone radio, showing a toast at the first failure; then hands item, folder and
     * type to SetRingtoneService. soundType is a RingtoneManager type constant.
     */
    private void setAsSound(int index, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            // Live streams can't be saved as sounds.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent soundIntent = new Intent(this, SetRingtoneService.class);
        soundIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
        soundIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        soundIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(soundIntent);
    }


    private void startRefreshSpinner() {
        // Expands the action view of the refresh item, which serves as the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            // Let onCreateOptionsMenu start the spinner.
            refreshSpinning = true;
        }
    }

    /**
     * Clears the deferred request even when there is no item.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the time view up on first use; without it the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
        return getString(resourceId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shows title, time and buttons from the service when it holds this list. The title is taken
     * only while trackTitleView is null, right after playTrack or a restart; position -1 shows
     * "0:00". While playing, progressUpdater is removed and posted again one second out, so only
     * one update is pending.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = (position != -1) ?
                    TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager before the SAVE intent is sent, since the intent
     * carries only the file name.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
            "com.mivorio.dev513556.app519050.Radio251687.PlaylistManager.action.SAVE",
            null,
            this,
            Radio251687_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        Radio251687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing false to show the stopped state
     */
    private void updatePlayControls(boolean playing) {
        // A service playing another list leaves the play button showing here.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /*****
     * Updates the seek bar and time text once a second while playing.
     */
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Gives AudioSeekListener the service only while it holds this list, null otherwise.
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Refreshes seek bar and time from the service's position and posts itself again after 1000 ms
     * while playing, so the chain stops by itself on pause or stop. It posts on the seek bar when
     * one exists and on the time view otherwise; position -1 shows "0:00".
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
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    showsTimeText();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets primaryColor from the swatch, or from the toolbar theme's text color when given -1,
     * derives secondaryColor as the theme accent, then tints the play, pause and stop icons and
     * colors the title and time texts with primaryColor.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            // Use the toolbar theme's color when no swatch color is given.
            int attrRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrRes != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrRes));
                primaryColor = swatchColor;
            }
        }
        else {
            primaryColor = swatchColor;
        }
        // secondaryColor stays equal to primaryColor when the theme has no toolbar attribute.
        secondaryColor = primaryColor;
        {
            int attrRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrRes != 0) {
                secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrRes), primaryColor);
            }
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its color.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
