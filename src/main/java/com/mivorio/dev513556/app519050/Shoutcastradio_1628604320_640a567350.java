/*
 * Runs a radio playlist screen: it lists the playlist's tracks in a RecyclerView, drives the bound
 * AudioService through play, pause, stop, previous and next intents, and shows the track title,
 * elapsed time and seek bar. The playlist is either built at once from resource arrays or loaded
 * and expanded by the playlist manager service, which hands it over through a static shared slot
 * and announces it by local broadcast. onStart binds AudioService and AudioCacheService and
 * registers the receivers; onStop saves, unbinds and unregisters them in turn. Context-menu
 * actions set ringtones, share, download, delete and look up track info shown in dialogs.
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

/**
 * Adapter callbacks land here: onItemClick plays a row and onCreateContextMenu builds its menu,
 * whose picks come back through onContextItemSelected with the row index as the item id and the
 * action as the group id.
 */
public class Shoutcastradio_1628604320_640a567350 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean autoLoadEnabled = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen; onActivityResult only acts on results
     * carrying this value.
     */
    private static final int REQUEST_CODE_MODIFY_SETTINGS = 50;
    /**
     * Group ids for the context-menu entries built in onCreateContextMenu; onContextItemSelected
     * switches on the plain numbers 1, 2, 3, 4 and 6, so changing a value here means changing the
     * matching case there too.
     */
    private static final int DETAIL_GROUP = 6;
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;

    /**
     * Background color applied to the music controls in onToolbarSwatchReady when a default swatch
     * color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved as
     * StatusText, put back on recreation, and compared against the no_track string to decide
     * whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Bound AudioService, null until AudioServiceConnection connects and again after onDestroy;
     * the handlers check it for null before sending intents to it.
     */
    private AudioService audioService;
    private Shoutcastradio_1628604320_640a567350.AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and on connection; onStop unbinds only when
     * it is true, so a bind that failed is never unbound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private Shoutcastradio_1628604320_640a567350.SetRingtoneReceiver ringtoneReceiver;
    private Shoutcastradio_1628604320_640a567350.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Running cache sync, started each time the cache service connects and cancelled in onStop
     * before the service is unbound.
     */
    private Shoutcastradio_1628604320_640a567350.CacheSyncTask cacheTask;
    /**
     * Content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info text: captured in onSaveInstanceState, restored on recreation and
     * reapplied in onPrepareDialog; each newly shown result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, written by setTrackInfo and carried across recreation as
     * TrackInfo bundle entries; an empty or null entry hides its heading, rule and text in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup was asked for; set when the info entry is picked, saved as
     * GettingTrackInfo so a recreated activity knows a lookup was under way, and cleared once the
     * result is shown or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Background task doing the current info lookup; cancelled from the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URI of a stream whose info fetch should not be repeated: isNewHtml returns false for it, and
     * onPrepareDialog then shows empty stream info without starting a download. Saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list must be expanded by the playlist manager rather than built straight
     * from resources; it governs saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection with a playlist present starts
     * track 0; both clear it afterwards.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    // UI controls and adapters

    protected RecyclerView recyclerView;
    /**
     * Scrolls the list back to the row stored under listIndex and reports the first fully visible
     * row when leaving.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null while the menu isn't built or the item was
     * removed; the spinner methods skip it when null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu starts
     * the spinner once it has the item. Kept across recreation as StartProgressWhenActionReady.
     */
    private boolean progressActionPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; OK and cancel clear it, and it is saved so the dialog
     * content is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist object. When the bound service already holds the same playlist,
     * this field is switched to the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    private TrackInfoHolder cacheHelper;

    // UI controls for music service control and progress bar
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText and used as the posting target of progressUpdater; onStop's
     * removeCallbacks goes through it.
     */
    private TextView currentTimeView;
    /**
     * Cached title view; onStop and playTrack reset it to null, and updatePlaybackUi only rewrites
     * the title while it is null, so each reset lets the next update refresh the title once.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index of the station name; -1 until onCreate fills in the default. Used for the fallback
     * share text when no track text exists.
     */
    int stationId = -1;
    /**
     * Ringtone request held across the write-settings and storage permission dialogs: type 1
     * ringtone, 2 notification, 3 alarm, plus the playlist index; -1 in both means nothing is
     * pending. Every path that ends the request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so repeated calls replace its text.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor at the end of onCreate and whenever a toolbar swatch arrives;
     * primaryColor tints the transport buttons and texts.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * audioServiceBinding is true from bindService until the connection arrives, and again after a
     * disconnect, so onStart never issues a second bind while one is open; onStop unbinds when
     * either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Gate the context-menu entries and their actions; at their initial values only sharing is
     * enabled, and the ringtone, notification and alarm entries are left out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean captionVisible = false;
    /**
     * Created on the thread that builds the activity, so posted Runnables run on the UI thread;
     * used to defer dialog changes until the current callback has returned.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track to play as soon as both playlist and service are ready, taken from the launching
     * intent's AutoPlayTrack extra; -1 means none, and it is reset to -1 after its one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Connections whose callbacks fill audioService and cacheService; the same objects are passed
     * to unbindService in onStop.
     */
    private ServiceConnection audioConnection = new Shoutcastradio_1628604320_640a567350.AudioServiceConnection();
    private ServiceConnection cacheConnection = new Shoutcastradio_1628604320_640a567350.AudioCacheServiceConnection();

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Hands the listener the service only while this activity's playlist is the one loaded in
        // it, and null when another playlist is loaded.
        @Override
        AudioService getAudioService() {
            return isPlaylistPlaying() ? audioService : null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick shows the time if captionVisible is set, else hides it, then flips the flag,
        // so successive ticks alternate visible and invisible; with no time view it does nothing.
        @Override
        public final void run() {
            if (Shoutcastradio_1628604320_640a567350.this.currentTimeView != null) {
                int visibility;

                if (Shoutcastradio_1628604320_640a567350.this.captionVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                Shoutcastradio_1628604320_640a567350.this.currentTimeView.setVisibility(visibility);
                Shoutcastradio_1628604320_640a567350.this.captionVisible = !Shoutcastradio_1628604320_640a567350.this.captionVisible;
            }
        }
    });

    /**
     * Refreshes seek bar and time text from the service position and reposts itself one second
     * later only while the service reports playing, so the loop ends on its own after pause or
     * stop. A position of -1 shows 0:00. It posts through the seek bar when one exists and
     * otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int current = audioService.getPosition();
                if (current != -1) {
                    setTimeText(TimeFormatter.format(current));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Syncs the cache states of the playlist's items with the cache service in a
     * background thread and refreshes the list when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; must be set before execute, as onServiceConnected does, because
         * doInBackground reads the playlist, both services and the recycler through it.
         */
        Shoutcastradio_1628604320_640a567350 activity;

        /**
         * Walks every playlist item and brings the cache records in line with the files on disk
         * and with the player, returning true when any record was changed so onPostExecute redraws
         * the list. With a bound player it also corrects playing states; without one it only
         * checks files. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            final Playlist currentPlaylist = this.activity.playlist;
            final AudioCacheService cacheService = this.activity.cacheService;
            if (currentPlaylist != null && cacheService != null) {
                // When the network is up, items still QUEUED are handed to queueDownload again
                // below.
                boolean forceDownload = NetworkState.isConnected();

                final AudioService player = this.activity.audioService;
                if (player != null) {
                    // Player states are applied to a row only when the service holds this same
                    // playlist and the row matches the service's current item.
                    boolean playlistIsPlaying = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int n = currentPlaylist.size();
                    int i = 0;

                    while (i < n && !isCancelled()) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            CacheItem.CacheState newState;
                            String s = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // A record flagged cached whose file has vanished loses the flag; a
                            // DOWNLOADED record not yet flagged gets the flag if its file exists
                            // and falls back to NONE if it doesn't. Example: DOWNLOADED with no
                            // file becomes NONE and marks a change.
                            if (cacheService.contains(s)) {
                                CacheItem cachedItem = cacheService.getCacheItem(s);

                                if (cachedItem.cached) {
                                    if (!this.activity.isCachedFilePresent(cacheService, cachedItem.fileName)) {
                                        cacheService.setCached(s, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFilePresent(cacheService, cachedItem.fileName)) {
                                        cacheService.setCached(s, true);
                                    } else {
                                        cacheService.setState(s, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Then by state: a QUEUED record is queued again when the network
                                // is up and the item is downloadable and not live; a row still
                                // PLAYING or STREAMING that isn't the service's current item of
                                // this playlist becomes STOPPED, so only one row shows as active.
                                newState = cachedItem.state;
                                if (forceDownload && newState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentItem)) {
                                    cacheService.setState(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes STREAMING or PLAYING while the player plays,
                            // by whether it streams, or PAUSED while paused; a stopped player
                            // leaves the record alone.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setState(s, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(s, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cacheService.setState(s, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // No player: only the file checks run. The continue statements skip the change
                    // mark when a cached record's file exists or the record is neither cached nor
                    // DOWNLOADED.
                    int n = currentPlaylist.size();
                    int i = 0;

                    while (i < n && !isCancelled()) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String s = item.uri;
                            if (cacheService.contains(s)) {
                                CacheItem cachedItem = cacheService.getCacheItem(s);
                                if (cachedItem.cached) {
                                    if (!this.activity.isCachedFilePresent(cacheService, cachedItem.fileName)) {
                                        cacheService.setCached(s, false);
                                    } else {
                                        ++i;
                                        continue;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFilePresent(cacheService, cachedItem.fileName)) {
                                        cacheService.setCached(s, true);
                                    } else {
                                        cacheService.setState(s, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    ++i;
                                    continue;
                                }

                                changed = true;
                            }
                        }
                        ++i;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground; redraws all rows only when something changed
         * and the task wasn't cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause shows only when playing is reported and this playlist is loaded in the service; in
     * every other case the play button shows. Example: true while another playlist is loaded gives
     * play visible and pause gone. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist is taken from the
     * manager's shared slot and installed, a missing saved playlist triggers expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            boolean expanded;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Named expanded but it means the service may take this playlist: it holds none
                // yet or holds the same one. A service holding a different playlist keeps it.
                expanded = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1628604320_640a567350.this.playlist)) {
                        expanded = true;
                    }
                }
                // Loading a playlist sets repeat to the saved mode, else OFF, and takes the shuffle
                // mode from getPlaylistMode.
                repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = getPlaylistMode();
                // The manager publishes its result through this static slot rather than in the
                // intent; a null slot leaves everything unchanged.
                playlist = Shoutcastradio_1628604320_640a567350_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    Shoutcastradio_1628604320_640a567350.this.playlist = playlist;
                    Shoutcastradio_1628604320_640a567350.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1628604320_640a567350.this.playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and state into the new object before the
                    // view and the service see it.
                    setSharedPlaylistFromService(Shoutcastradio_1628604320_640a567350.this.playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is written back at once.
                    savePlaylist();

                    if (expanded) {
                        // Reached only with a non-null audioService, since expanded starts false
                        // and is set only inside the null check.
                        Shoutcastradio_1628604320_640a567350.this.audioService.setPlaylist(Shoutcastradio_1628604320_640a567350.this.playlist);
                        Shoutcastradio_1628604320_640a567350.this.audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else {
                // No saved playlist: build it from the resource arrays through the manager.
                if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same steps as the loaded case without saving here, since expandPlaylist asks
                    // the manager to save after expanding; the spinner stops either way, even when
                    // the slot is empty.
                    expanded = false;
                    if (audioService != null) {
                        if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1628604320_640a567350.this.playlist)) {
                            expanded = true;
                        }
                    }

                    repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                    shuffleMode = getPlaylistMode();
                    playlist = Shoutcastradio_1628604320_640a567350_PlaylistManager.getSharedPlaylist();
                    if (playlist != null) {
                        Shoutcastradio_1628604320_640a567350.this.playlist = playlist;
                        Shoutcastradio_1628604320_640a567350.this.playlist.repeatMode = repeatMode;
                        Shoutcastradio_1628604320_640a567350.this.playlist.shuffleMode = shuffleMode;

                        setSharedPlaylistFromService(Shoutcastradio_1628604320_640a567350.this.playlist);
                        refreshPlaylistView();

                        if (expanded) {
                            Shoutcastradio_1628604320_640a567350.this.audioService.setPlaylist(Shoutcastradio_1628604320_640a567350.this.playlist);
                            Shoutcastradio_1628604320_640a567350.this.audioService.playerType = 3;
                        }
                    }

                    stopRefreshSpinner();
                } else {
                    // PLAYLIST_SAVED needs no action. For ERROR only the ERROR_EXPANDING status
                    // stops the spinner; a missing status does nothing and an unknown name makes
                    // valueOf throw.
                    if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusData = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                            PlaylistStatus status;
                            if (statusData != null) {
                                status = PlaylistStatus.valueOf(statusData);
                                switch (status) {
                                    case ERROR_EXPANDING:
                                        stopRefreshSpinner();
                                        break;
                                    default:
                                        break;
                                }
                            }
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
            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The menu item id is the playlist index and the group id the action. Handled groups return
     * true even when their allowed flag or a null playlist made them do nothing; other groups and
     * an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        Intent intent;
        int selectedItem = menuItem.getItemId();
        if (selectedItem != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm share one path: without WRITE_SETTINGS the user
                // is sent to the system screen first, with it the storage permission step follows;
                // the numbers 1 to 3 travel on as the request type.
                case 1:
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, selectedItem);
                        } else {
                            setRingtoneWithPermission(1, selectedItem);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, selectedItem);
                        } else {
                            setRingtoneWithPermission(2, selectedItem);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, selectedItem);
                        } else {
                            setRingtoneWithPermission(3, selectedItem);
                        }
                    }
                    break;
                // Sends the row's share text as plain text, falling back to the listening_to
                // string with the station name when the item yields no text; a missing item or
                // playlist only toasts.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(selectedItem);
                            if (item != null) {
                                String desc = getNowPlayingText(item);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }
                    break;
                // Remembers the row and opens progress dialog 3; onPrepareDialog starts the
                // matching lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedItem);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with autoplay for downloadable, non-live items. A PendingIntent for a
                // PLAY intent carries the index, the player type, the playlist id, the manager's
                // action prefix and the title when present, plus a nested PendingIntent for a LOAD
                // of the saved playlist file. It goes to the bound cache service, or into a
                // started DOWNLOAD intent with AUTOPLAY true when none is bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedItem);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Both PendingIntents get their own RequestCodes.next() value so the
                            // system keeps them apart instead of matching one to the other.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", selectedItem);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1628604320_640a567350_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            }
                            Intent loadIntent = Shoutcastradio_1628604320_640a567350_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1628604320_640a567350_playlist.json");
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604320_640a567350");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download with no autoplay; without a bound cache service a DOWNLOAD
                // intent with AUTOPLAY false is started instead.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedItem);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(selectedItem);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Both groups play the row directly and log a play event.
                case 14:
                case 15:
                    playTrack(selectedItem);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604320_640a567350");
                    break;
                // Pause and stop only act when this playlist is loaded and the chosen row is its
                // current index, so a menu on another row can't pause the track that is playing.
                // Autoplay is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        handled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);

                        if (handled) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        handled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);

                        if (handled) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the row's saved progress to 0; when it is the current row of the loaded
                // playlist, playback stops as well. Either change redraws all rows.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        handled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        if (handled) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedItem), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedItem), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or a started DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedItem);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.delete(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while this playlist is loaded in
     * the service; broadcasts arriving while another playlist is loaded return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateData = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateData);
                switch (state) {
                    // Preparing: new title, pause shown, blinking stopped and progress reset to
                    // 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped: progress reset and play shown; the title is cleared unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: play shown and the time starts blinking until a playing, preparing
                    // or stopped state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's state indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // Position reports set bar and text from the SEEK_POSITION extra, 0 when absent.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. In the stopped state with a title other than
                // no_track, the title is set to an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Don't overwrite the title in stopped mode
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; TRACK_CHANGED matches no branch. Only an ERROR carrying
                // a message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the control buttons. Transport commands are started as intents on the service's own
     * action strings; play first hands this playlist to the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts from the playlist's current index; with no playlist the index is 0.
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604320_640a567350");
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
            // make sure we're managing the same playlist before allowing this
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and is saved by setPlaylistMode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode
            // counts as OFF, so the first press gives ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Loads the content ad into contentAdLayout after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the dialog, title and refresh
     * flags from the bundle, then obtains the playlist: directly from resources, through the
     * manager's file load, or by waiting for a load already in progress. Binding to services
     * happens later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1628604320_640a567350_activity_title);
        // The stub may be missing from the layout; then the controls are absent and the null
        // checks below skip them.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) viewStub.setVisibility(View.GONE);
        }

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
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null)
            seekBarView.setOnSeekBarChangeListener(seekListener);

        // A fixed size tells the RecyclerView that adapter changes don't alter its own size, so it
        // skips remeasuring on each change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Add a layout manager that supports vertical scrolling of items
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean restoring;

        // restoring is true when the dialog was open or a lookup was running; it makes the load
        // below accept any cached file age.
        if (savedInstanceState != null) {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoring = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoring = false;
        }

        Intent siIntent = getIntent();
        // Read only on a fresh launch, not on recreation, so a rotation doesn't restart the
        // requested track.
        if (siIntent != null && savedInstanceState == null) {
            // If we need to auto-play a particular track we'll get it here
            autoPlayTrack = siIntent.getIntExtra("AutoPlayTrack", -1);
            siIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager isn't already loading or expanding, decide here whether the list is
        // expandable: expandable lists are loaded from the saved file, others are built from the
        // resource arrays at once. Otherwise the manager's own broadcast will deliver the
        // playlist.
        if (!Shoutcastradio_1628604320_640a567350_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1628604320_640a567350_track_types, R.array.Shoutcastradio_1628604320_640a567350_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                if (showingTrackInfo || restoring) {
                    // When restoring from saved state, use whatever is in the local file cache
                    maxAgeMillis = 0L;
                } else {
                    // By default we'll use a cache time of 24 hours
                    maxAgeMillis = 24 * 60L * 60L * 1000L;
                }

                // Example: 24 × 60 × 60 × 1000 gives 86,400,000 ms. The answer arrives as a
                // broadcast handled by PlaylistManagerReceiver.
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // Not expandable: the playlist is built here with repeat OFF and the saved shuffle
                // mode, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628604320_640a567350/radio_playlist_86";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1628604320_640a567350_track_files,
                        R.array.Shoutcastradio_1628604320_640a567350_track_titles,
                        R.array.Shoutcastradio_1628604320_640a567350_track_descriptions,
                        R.array.Shoutcastradio_1628604320_640a567350_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the values restored from
            // the bundle stand. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1628604320_640a567350_track_types, R.array.Shoutcastradio_1628604320_640a567350_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Shoutcastradio_1628604320_640a567350_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme color until a swatch is reported through onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Binds the audio service with a START intent and the cache service, and registers the three
     * local receivers; each guard keeps a repeated onStart from binding or registering twice, and
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Takes bindService's return value, so a failed bind leaves the flag false.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter mStatusIntentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            mStatusIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mStatusIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            mStatusIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            mStatusIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Shoutcastradio_1628604320_640a567350.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, mStatusIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneStatusIntentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            ringtoneStatusIntentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            ringtoneStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Shoutcastradio_1628604320_640a567350.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneStatusIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistStatusIntentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistStatusIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistStatusIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistStatusIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistStatusIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.broadcast.ERROR");
            playlistStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Shoutcastradio_1628604320_640a567350.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistStatusIntentFilter);
            }
        }

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Brings the controls up to date in case the service was already connected.
        updatePlaybackUi();
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". A web URL item also gets its URI appended after a space. With no
     * title the URI is used alone, or nothing. A non-empty result is wrapped in the listening_to
     * string; an empty one is returned as it is.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String track = item.uri;
                if (track != null && track.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                nowPlayingText = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, (Object) nowPlayingText) : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On connect, switches the cache service to audio_cache.dat, then merges this activity's own
     * cache file, in that order, and starts a fresh CacheSyncTask with this activity attached.
     */
    public class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Shoutcastradio_1628604320_640a567350_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1628604320_640a567350.this;
            cacheTask.execute();
        }

        /**
         * Only the flags are cleared here; cacheService keeps its last value until onStop sets it
         * to null.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    }

    /**
     * Preferences shared under the AudioActivity name, holding REPEAT_MODE and PLAYLIST_MODE; the
     * list position uses getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Before API 23 there is no runtime grant for WRITE_SETTINGS, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * True only with a bound service, a non-empty file name and an existing file at the service's
     * cache path.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * When the theme attribute is missing and -1 is passed, the previous primaryColor stays. The
     * accent is derived from the theme and the primary color. Play, pause and stop are tinted with
     * SRC_IN so only the icon shape takes the color, and title and time text get it too.
     */
    private void applyToolbarColor(int color) {
        // -1 means no palette color: use the toolbar theme's color instead
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Display name for the three RingtoneManager types; any other value throws, and the callers in
     * this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * First step of setting a ringtone: stores the request, then asks whether to open the system
     * write-settings screen for this package. OK starts it for a result; the negative button,
     * handled by the same listener, or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int selectedItem) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = selectedItem;
        DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, REQUEST_CODE_MODIFY_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveButton, onCancelListener);
    }

    /**
     * Back from the write-settings screen the grant is judged by canWriteSettings, not resultCode;
     * when granted and a request is pending, the storage-permission step follows, otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type 1 to 3 passed in setRingtoneWithPermission; a grant
     * maps it to the RingtoneManager type for the pending row. The pending request is cleared in
     * every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is pinned to the bar when enabled, otherwise removed. The refresh item is kept only
     * when needRefreshAction is set; a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for handled items; the shuffle entries change the mode but leave handled false,
     * so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Saves the scroll position first, since the expanded list arrives through
            // refreshPlaylistView, whose restoreListPosition reads the saved index.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628604320_640a567350");
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share prefers the service's now-playing text and its current item's shareable URI,
            // whichever playlist the service holds; with no current track in the service it uses
            // this playlist's current item; an empty result falls back to the station name.
            case R.id.share:
                handled = true;
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String advanceText = audioService.getNowPlayingText();
                    if (advanceText != null && advanceText.length() > 0) {
                        if (!advanceText.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, advanceText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(currentItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * lookup for trackInfoItem: stream info for live streams, asset metadata for bundled files,
     * remote metadata otherwise; each task reports back through the listener or callback created
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field shows its heading, rule and text when non-empty, and hides all three
                // otherwise, so the empty artist, album and year set by setTrackInfo leave no
                // rows.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams: if the URI equals lastBadHtml, empty stream info is shown right
                // away instead of downloading again.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener listener = new Shoutcastradio_1628604320_640a567350_DownloadListener(this, item);
                        StreamInfoTask audioTask = new StreamInfoTask(listener);
                        trackInfoLoader = audioTask;
                        audioTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoCallback taskReceiver = new Shoutcastradio_1628604320_640a567350_TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask audioTask = new AssetInfoTask(taskReceiver);
                    trackInfoLoader = audioTask;
                    try {
                        String trackFile = item.uri;
                        // The asset path is folder/uri, or the uri alone when the folder is empty.
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". If openFd
                        // fails, the lookup state is cleared and the posted ShowTrackInfoTask
                        // takes over.
                        String sourcePath = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        String path = sourcePath != null && !"".equals(sourcePath) ? sourcePath + "/" + trackFile : trackFile;
                        audioTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Shoutcastradio_1628604320_640a567350_ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }

                RemoteTrackInfoTask audioTask = new RemoteTrackInfoTask(taskReceiver);
                trackInfoLoader = audioTask;
                audioTask.execute(new String[]{item.uri});
                return;
            }

            // No item to look up: dialog 3 is removed from a posted Runnable, after
            // onPrepareDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 shows the info view with an OK button; both OK and cancel mark it closed. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the running lookup and removes the
     * dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Shoutcastradio_1628604320_640a567350.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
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

    /**
     * Tears down in reverse of onStart: the sync task is cancelled before the cache service is
     * unbound, both services are unbound, receivers unregistered, progress and blinking stopped,
     * and cached views dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Persist the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Shoutcastradio_1628604320_640a567350_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Final checks before handing the job to SetRingtoneService: storage must be mounted, the
     * index valid, the item not a live stream, and a plain ringtone needs telephony. Each failure
     * toasts a reason naming the type.
     */
    private void setAudioAs(int selectedItem, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedItem))
                    item = playlist.getItem(selectedItem);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back to an expandable list: status EXPANDED runs the expansion again, SAVED reloads
     * the file if older than a day; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628604320_640a567350_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The info scroll offset is taken only while dialog 2 is showing; otherwise the last stored
     * value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * A default color of -1 leaves the controls' background as it was. The best color tints the
     * controls through applyToolbarColor, which turns -1 into the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int defaultColor, final int bestColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bestColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, playback state and current index so the list can be
     * restored later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * On connect: stores the service, updates the controls, and reconciles playlists. If the
     * service holds the same non-empty playlist, the activity adopts the service's object; if it
     * holds none or an empty one, it receives ours; a different non-empty playlist is left in
     * place.
     */
    public class AudioServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            audioServiceBinding = false;

            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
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
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track from the launching intent wins over a pending start at track 0; both are
                // cleared, so each start happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        /**
         * The binding stays registered, so the system reconnects when the service returns; marking
         * it as binding keeps onStart from binding again while onStop still unbinds.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioServiceBinding = true;
        }
    }

    /**
     * Saved preference first, then this playlist's mode, then the service's, then SEQUENTIAL. An
     * unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Sets the mode on both this playlist and the service's, which may be the same object, saves
     * it synchronously with commit, and toasts when text is given; menu choices pass null and get
     * no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Repeat goes to the service, this playlist and the preference that PlaylistManagerReceiver
     * reads when the next playlist is installed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The lookup is over (Shoutcastradio_1628604320_640a567350_TrackInfoCallback, Shoutcastradio_1628604320_640a567350_ShowTrackInfoTask): no task runs any more.
     */
    void hideTrackInfoProgress() {
        trackInfoLoader = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more.
     */
    void resetTrackInfoState() {
        trackInfoItem = null;
    }

    /**
     * Clears the lookup state at once, then on the UI thread removes progress dialog 3, fills the
     * info fields, starts scrolled to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stream info, compared by reference with StreamInfo.empty(), the title gets the song
     * after a blank line and the stream text lists status, current and unique listeners, peak,
     * maximum and bitrate on separate lines; status 0 reads offline. Example: title Jazz and song
     * Blue give Jazz, a blank line, Blue. Without it only the item title and description are used.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String trackShoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            trackShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackShoutcast = "";
        }
        trackInfoShoutcast = trackShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * statusText is updated even when no title view exists, so saved state and comparisons stay
     * right.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Seek bar to 0 and time to 0:00, looking up the bar if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Leaves the time visible so a stop mid-blink never keeps it hidden; without a time view the
     * blink timer isn't stopped.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs a freshly loaded playlist in the service without losing its place. If the service
     * holds another playlist, it is left alone. If it holds an earlier copy, the current index is
     * carried over: the service's index when it still points at its current item, else that item's
     * position in the new list, by item then by URI. Playback state is copied, then the new
     * playlist goes to the service. Example: a current item that moved from 4 to 6 gives index 6.
     */
    private void setSharedPlaylistFromService(Playlist sharedServicePlaylist) {
        if (audioService == null || sharedServicePlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(sharedServicePlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = sharedServicePlaylist.indexOf(item);
                        if (index == -1) {
                            // Try searching for the same URI in case of duplicate entries
                            index = sharedServicePlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (sharedServicePlaylist.isValidIndex(index)) {
                    sharedServicePlaylist.setCurrentIndex(index);
                }
            }

            sharedServicePlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(sharedServicePlaylist);
        audioService.playerType = 3;
    }

    /**
     * Only while this playlist is loaded: sets the title when the view was reset, the time from
     * the position, restarts the one-second updater while playing, and sets the buttons.
     * removeCallbacks first keeps only one updater pending.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int i = audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the service holds this playlist, whether or not it is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the current index, then plays only if the adapter has an item there and the service is
     * known; a service that lost its binding is bound again with the play intent, and the controls
     * update on the next connection.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * A max age of 0 accepts any cached file; the answer arrives as a broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long deltaMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1628604320_640a567350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628604320_640a567350_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", deltaMillis);

        startService(intent);
    }

    /**
     * Seeds the shared slot with a named playlist with no tracks added before starting the
     * service, which gets the four resource arrays and is asked to save after expanding; the
     * spinner runs until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1628604320_640a567350_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Shoutcastradio_1628604320_640a567350/radio_playlist_86";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Shoutcastradio_1628604320_640a567350_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628604320_640a567350_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628604320_640a567350_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628604320_640a567350_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628604320_640a567350_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628604320_640a567350_playlist.json");

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The playlist goes into the static slot before the service starts, because the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628604320_640a567350.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1628604320_640a567350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628604320_640a567350_playlist.json");
        Shoutcastradio_1628604320_640a567350_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * -1 means no row is completely visible and is stored as 0. Playback state and current index
     * are saved with it when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Creates the adapter on the first call and swaps the playlist afterwards, then restores the
     * scroll. A requested track plays only if the service is stopped, or paused on another
     * playlist, so a track already running isn't interrupted; the request is dropped either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1628604320_640a567350));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play the requested track once both the playlist and the service are available
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Null counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Both buttons get okHandler, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * The pending flag is saved with the instance state and read by onCreateOptionsMenu, which
     * starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Launch animation later, once we have a place to render it
            pending = true;
        }
        progressActionPending = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Second step: needs WRITE_EXTERNAL_STORAGE. The request code sent to requestPermissions is
     * the ringtone type, which onRequestPermissionsResult maps back. When a rationale is due a
     * confirm dialog comes first; with the permission already held the item is set and the request
     * cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int selectedItem) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = selectedItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1628604320_640a567350.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickHandler, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Map the request type to a RingtoneManager type
            switch (ringtoneType) {
                case 1:
                    setAudioAs(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Read-only media don't count as mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604320_640a567350");
    }

    /**
     * Each entry's item id is the row index and its group the action. The info entry needs an
     * item; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(DETAIL_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628604320_640a567350_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
