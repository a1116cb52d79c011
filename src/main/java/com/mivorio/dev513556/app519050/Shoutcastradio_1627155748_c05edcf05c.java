/*
 * Runs the radio playlist screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, tracks cached copies through a bound AudioCacheService, and reacts to local
 * broadcasts from the audio service, the playlist manager service and the ringtone service. The
 * playlist is either built at once from four resource arrays or, when those arrays make it
 * expandable, taken later from the manager's current playlist after a LOAD or EXPAND request. When
 * the service already holds the same playlist, the playlist field can become the very object the
 * service uses. onStart binds both services and registers the three receivers, and onStop undoes
 * this, so the receivers only run between the two. The row context menu offers track info, fetched
 * behind a progress dialog, and can offer sharing or setting the track as a system sound.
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
import android.text.TextUtils;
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
 * Serves as the click listener for the play, pause and stop buttons wired in onCreate and as the
 * PlaylistAdapter's item-click and context-menu listener; onClick also has branches for the prev,
 * next, shuffle and repeat ids.
 */
public class Shoutcastradio_1627155748_c05edcf05c extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog id passed to showDialog. onCreateDialog builds this dialog once and
     * onPrepareDialog refills it from the trackInfo fields on every show; id 3 is the progress
     * dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    // Reconciles the cache service's item states with the playlist and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, as cacheConnection does, because doInBackground reads
         * activity.playlist and both service fields without a null check on activity itself. Those
         * reads happen on the background thread while the main thread's receivers may reassign the
         * same fields.
         */
        Shoutcastradio_1627155748_c05edcf05c activity;

        /**
         * Walks every playlist item and brings the cache service's record for it in line with the
         * disk and with the player, returning Boolean true when any record changed. With no player
         * bound only the disk check runs. When the playlist or the cache service is null nothing
         * changes and false comes back.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            final AudioService player = activity.audioService;
            final AudioCacheService cache = activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                // Connectivity is sampled once for the whole pass; only while it reports connected
                // are QUEUED entries handed back to queueDownload.
                boolean meteredOk = NetworkState.isConnected();
                if (player != null) {
                    // isSameItem below only counts together with this flag: with the service on
                    // another playlist, every PLAYING or STREAMING row is set to STOPPED and no
                    // row takes the player's state. Example: service on playlist B, row 2 of this
                    // list marked STREAMING → STOPPED.
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem currentTrack = isSamePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The cancel check lets onStop end a long pass early through cancel(true);
                    // rows after the break keep their old records.
                    for (int i = 0; ((i < count) && (!isCancelled())); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameItem = item.matches(currentTrack);
                            // Items unknown to the cache service skip the reconciliation but can
                            // still take the player's state further down.
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // An available entry stays available only while its file still
                                // exists on disk. Otherwise it is marked unavailable.
                                if (cacheItem.cached) {
                                    if (!activity.hasLocalCachedFile(cache, cacheItem.fileName)) {
                                        cache.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry lacking the cached flag is settled either
                                    // way: it becomes available when its file exists and falls
                                    // back to NONE when not, and both outcomes count as a change
                                    // so the list is redrawn.
                                    if (activity.hasLocalCachedFile(cache, cacheItem.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is re-queued on each pass while connected, but
                                // only for an item that can be downloaded and is not a live
                                // stream.
                                if ((meteredOk) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isSamePlaylist || !isSameItem)) {
                                    // Reached for a PLAYING or STREAMING record whose item is not
                                    // the player's current one in this same playlist, so stale
                                    // active markers on other rows are cleared.
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is on takes its state from the player: STREAMING
                            // when playing a stream, PLAYING when playing otherwise, PAUSED when
                            // paused. When the player is neither playing nor paused, continue
                            // leaves this row's record alone and does not set changed for it.
                            if ((isSamePlaylist) && (isSameItem)) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = cache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    service = cache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run: a cached entry whose file
                    // is gone loses its flag, and a DOWNLOADED entry is promoted or reset to NONE
                    // as in the branch above. Playback states are left untouched.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; ((i < count) && (!isCancelled())); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.hasLocalCachedFile(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.hasLocalCachedFile(cache, cacheItem.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // false both when nothing changed and when the playlist or cache service was missing;
            // autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws every row only when the pass reported a change; the
         * isCancelled test keeps a pass that onStop cancelled from touching the list.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager service's broadcasts for this screen. PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED both adopt the manager's current playlist, apply the saved modes and push
     * it to the service, while PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true only when the service is bound and holds either no playlist or the same
            // one. Example: service null → false; service playlist null → true; service on a
            // different playlist → false.
            boolean samePlaylistOnService = true;

            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylistOnService = false;
                }
                // Repeat mode is set to the saved one, else OFF, on every load, and shuffle comes
                // from getPlayMode().
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playMode = getPlayMode();
                // The playlist comes from the manager's static current playlist, not from the
                // intent, so a null here leaves the screen's playlist untouched.
                Playlist currentPlaylist = Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // syncServicePlaylist hands the list to the service before
                    // refreshPlaylistView, which may start autoplay through playTrack; a service
                    // on a different playlist is left on it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded playlist back through the manager; savePlaylist also
                    // re-registers it as the manager's current playlist.
                    savePlaylist();
                    // A true flag implies audioService is non-null, since a null service clears it
                    // above; the calls below rely on that.
                    if (samePlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking time label when the service was left paused on this
                    // playlist, as onServiceConnected does after a bind.
                    if ((audioService != null) && (isServicePlayingPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            // With no stored playlist to load, the screen rebuilds it from its resource arrays
            // through the manager's EXPAND action.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as PLAYLIST_LOADED but without savePlaylist or updatePlaybackUi;
            // expandPlaylist already asked for a save through SAVE_AFTER_EXPANDING.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylistOnService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist currentPlaylist = Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (samePlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh spinner started by expandPlaylist, even when the manager has no
                // current playlist.
                stopRefreshAnimation();
                return;
            }
            // Passes only for the ERROR action, because an action equal to ERROR is never equal to
            // PLAYLIST_SAVED; a PLAYLIST_SAVED broadcast therefore ends here with no effect.
            if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name it does not
                    // know. Only ERROR_EXPANDING acts, stopping the spinner that expandPlaylist
                    // started; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Receives the audio service's local broadcasts and mirrors them onto the control strip and
     * the list. Every broadcast is dropped while the service is unbound or holds a different
     * playlist, so another screen's playback does not show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant. Each state sets the play/pause pair, the blink and the progress, and
                // every state then redraws the list.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title is refreshed, the pause button shown,
                    // blinking stopped and progress put back to 0:00 before the first
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A status equal to the no_track string is kept; any other title is
                        // cleared to an empty string.
                        if ((statusText != null) && (!statusText.equals(getString(com.mivorio.dev513556.app519050.R.string.no_track)))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label, which
                    // stopBlinking in the other states turns off and leaves visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate and read here without a null check; each row
                // redraws with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0 and is formatted in both branches; the seek
            // bar moves only when it has been looked up, which onStart does and onStop undoes.
            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int intA = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intA);
                    setCurrentTimeText(TimeFormatter.format(intA));
                    return;
                }
                int intA = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(intA));
                return;
            }
            // An empty or missing text becomes the no_track string. A real text is blanked when
            // the service is stopped and the status is not already no_track, matching the Stopped
            // case. Example: service Stopped, status "Listening to X", new text "Y" → "".
            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String a = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (a != null && a.length() != 0) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(com.mivorio.dev513556.app519050.R.string.no_track)))) {
                        a = "";
                    }
                } else {
                    a = getString(com.mivorio.dev513556.app519050.R.string.no_track);
                }
                setStatusText(a);
                return;
            }
            // Only the ERROR action gets past this test; TRACK_CHANGED is received and ignored. A
            // null ERROR_MESSAGE leaves the status as it was.
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String a = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (a != null) {
                    setStatusText(a);
                }
            }
        }
    }

    /**
     * True only for a non-null service, a non-empty file name and an existing file at the path the
     * cache service builds for that name; a false part short-circuits before the disk is touched.
     */
    private boolean hasLocalCachedFile(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The running reconciliation pass; a new one starts on each cache service connection, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list on screen. The receivers, the service connection and CacheSyncTask all read it, and
     * onServiceConnected may swap in the service's own object when both describe the same
     * playlist, after which index and state changes are shared.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return in onStart and again on connection, and cleared when onStop
     * unbinds; it keeps onStart from binding the cache service twice.
     */
    private boolean cacheServiceBound;
    /**
     * Marks a live audio service connection. onStart binds only when this and bindRequested are
     * both false, playTrack binds when this is false, and onStop unbinds when either is true.
     */
    private boolean serviceBound;
    /**
     * True when the resource arrays make the playlist expandable; the playlist then comes from the
     * manager service by LOAD or EXPAND instead of being built in onCreate, and onRestart and
     * onStop act only in that case. Saved across recreation.
     */
    private boolean playlistExpandable;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open; OK and cancel clear it. When restored as true,
     * onCreate loads the playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while the progress dialog shows. onSaveInstanceState
     * stores it so onPrepareDialog can start a new fetch when the dialog is shown again; the
     * callbacks and a progress-dialog cancel clear it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private boolean autoPlayPending;
    /**
     * Copy of the track_title text kept by setStatusText, so it survives recreation and the audio
     * receiver can compare it with the no_track string.
     */
    private String statusText;
    private static boolean enabledByDefault = true;
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    private TrackInfoHolder cacheMonitor;
    private int toolbarSwatchColor;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it and stopRefreshAnimation clears it. While the item exists,
     * startRefreshAnimation expands it directly and leaves this false.
     */
    private boolean refreshAnimating;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true and null otherwise, which
     * makes both animation methods skip the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate from playlistExpandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set just before bindService in onStart and playTrack, so a bind still in flight is unbound
     * by onStop and not repeated by onStart; cleared once the connection arrives.
     */
    private boolean bindRequested;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills in StationNames' default index; sharing falls back to this
     * station's name when no track text is available.
     */
    int stationId = -1;
    /**
     * -1 here and in pendingTrackPosition means no request. Together they keep a system-sound
     * request alive across the rationale dialog, the runtime permission prompt and the
     * write-settings screen, and every outcome path sets both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showMessage, created on first use.
     */
    private Toast toast = null;
    /**
     * The inflated track info layout, created in onCreateDialog and read by onPrepareDialog and by
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; with the values here only track info and share appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar; otherwise onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean timerVisible = false;

    /**
     * Created as the activity is constructed, so it posts onto the main thread's looper; it moves
     * track-info results from task callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the AutoPlayTrack extra on first creation, -1 meaning none. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise. Example: lastBadHtml null
     * and uri "x" → true, so onPrepareDialog starts a stream info fetch.
     */
    private boolean isNewHtml(String uri) {
        if (uri != null) {
            if (uri.equals(lastBadHtml)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Uri compared by isNewHtml; saved and restored with the instance state. volatile makes a
     * write from another thread visible to the main thread that reads it.
     */
    volatile String lastBadHtml;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Scroll offset of the description area; captured from the live view in onSaveInstanceState
     * and applied by onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts onPrepareDialog puts into the track info dialog; an empty or null one hides its
     * heading, line and text views, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Codes 1 to 3 serve both as the runtime permission request code and as pendingPermissionCode,
     * and onRequestPermissionsResult maps them back to the RingtoneManager type.
     */
    static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Bundle keys written by onSaveInstanceState and read by onCreate; changing a key's string
     * makes a recreated screen miss the stored value.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_IS_REFRESH_ANIMATING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the max age passed to loadPlaylistIfStale from onCreate
     * and onRestart.
     */
    private static final long TWENTY_FOUR_HOURS_IN_MILLISECONDS = 86400000L;
    private int displayRotation = -1;
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * On connect it records the service, refreshes the controls, reconciles the two playlists and
     * performs any pending autoplay; on disconnect only the bound flag is cleared and the service
     * reference is kept.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The service is read from the binder's serviceRef; later steps check audioService for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            bindRequested = false;
            updatePlaybackUi();
            if ((audioService != null) && (isServicePlayingPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Nothing is reconciled before a playlist exists; once it loads, the playlist receiver
            // hands it over through syncServicePlaylist.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // For the same playlist the screen adopts the service's object and the adapter
                    // shows it, so the service's current index and state reach the rows without
                    // copying.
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
                    // A missing or empty service playlist is replaced by the screen's; a non-empty
                    // different playlist is left running while the screen keeps showing its own.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // autoplay happens once.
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

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // audioService still points at the old service after this; isServicePlayingPlaylist
            // and the null checks elsewhere keep seeing it.
            serviceBound = false;
        }
    };
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null while the service holds another playlist, so the seek listener gets no
        // service for it.
        @Override
        AudioService getAudioService() {
            return isServicePlayingPlaylist() ? audioService : null;
        }
    };
    /**
     * Connection to the cache service; each connection starts a new CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheServiceBound = true;
            // switchCache and mergeCache run in this order before the sync task starts, so the
            // pass runs against the cache both calls leave behind.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1627155748_c05edcf05c_cache.dat");
            // activity is set before execute because doInBackground dereferences it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1627155748_c05edcf05c.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // audioCacheService keeps its old value here; only onStop clears it.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the elapsed-time label while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label: with timerVisible true it is shown and the flag turns
            // false, so the next tick hides it. Nothing happens before the label has been looked
            // up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timerVisible ? View.VISIBLE : View.INVISIBLE);
                timerVisible = !timerVisible;
            }
        }
    });

    /**
     * Polls the service once and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends after a pause or stop. A -1 position shows 0:00 and is given to
     * the seek bar unchanged.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, followed by a space and the
     * uri when it is shareable. For example, title "T", artist "B", year "Y" and no album give "T
     * (B, Y)". With no title the uri alone is used, and with a null item the inserted text is
     * empty. A non-empty result passes through the listening_to format; an empty one is returned
     * as it is.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);

                // Parts are joined in the fixed order album, artist, year, with ", " only between
                // present parts inside one pair of parentheses. Example: album "A" and year "Y"
                // with no artist give "T (A, Y)" for title "T".
                if ((showAlbum) || (showArtist) || (showYear)) {
                    title = title + " (";

                    if (showAlbum) {
                        title = title + album;

                        if (showArtist) {
                            title = title + ", " + artist;
                        }

                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showArtist) {
                        title = title + artist;

                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Here the title is non-empty, so the space always precedes the uri. Example:
                // title "T", no extra parts, shareable uri "u" → "T u".
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }

                trackInfo = title;
            } else {
                // Unlike the titled branch, the uri is used here without the hasShareableUri
                // check, provided it is non-empty.
                String str = audioItem.uri;

                if ((str != null) && (str.length() > 0)) {
                    trackInfo = audioItem.uri;
                }
            }
        }

        return trackInfo.length() > 0 ? this.getString(com.mivorio.dev513556.app519050.R.string.listening_to, trackInfo) : "";
    }

    /**
     * First step of making a track a system sound: records the request, then applies it at once
     * when storage permission is already granted, otherwise asks for it, through a rationale
     * dialog first when Android says one is due. The answer comes back through
     * onRequestPermissionsResult, which reads pendingTrackPosition.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingPermissionCode = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(Shoutcastradio_1627155748_c05edcf05c.this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Shoutcastradio_1627155748_c05edcf05c.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.mivorio.dev513556.app519050.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pendingPermissionCode,
                                        // equal to type, so onRequestPermissionsResult can tell
                                        // ringtone, notification and alarm apart.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1627155748_c05edcf05c.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingTrackPosition = -1;
                                        return;
                                    // Any other button clears the request just as the negative one
                                    // does.
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackPosition = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Shoutcastradio_1627155748_c05edcf05c.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code sets nothing but
            // still clears the pending request below.
            switch (type) {

                case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Sends LOAD to the manager service with the playlist file name and maxAgeMillis; onCreate
     * passes 24 hours normally and 0 while a track info dialog is being restored.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, the latter by calling
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.action.LOAD",
                null,
                Shoutcastradio_1627155748_c05edcf05c.this,
                Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627155748_c05edcf05c_playlist.json");
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The task and the pending item are cleared first, so a later cancel of the progress dialog
     * finds nothing to cancel and onSaveInstanceState no longer stores the item. Dialog work is
     * posted through the handler because the callback may arrive from a task.
     */
    // The steps of showing a file's tags that Shoutcastradio_1627155748_c05edcf05c_TrackInfoCallback and Shoutcastradio_1627155748_c05edcf05c_ShowTrackInfoTask call.
    void handleRemoveAlbumArt() {
        this.trackInfoTask = null;
    }

    /**
     * With the item cleared, onSaveInstanceState no longer stores it, so a recreated screen
     * neither restores it nor loads the playlist with a max age of 0 on its account.
     */
    void handleShowAlbumArt() {
        this.pendingTrackInfoItem = null;
    }

    /**
     * Sends the next description shown by onPrepareDialog back to the top, since its posted
     * scrollTo reads this value.
     */
    void handleCreateTrackInfoDescription() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the trackInfo fields from the item and the stream info and opens the track info
     * dialog; onPrepareDialog calls it with StreamInfo.empty() when the uri equals lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null or empty info keeps just the item title and no shoutcast section.
                    // Otherwise a non-empty song title follows after a blank line. Example: item
                    // "Jazz FM", song "Blue" → "Jazz FM", two line separators, "Blue".
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        String title;
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        int inStringId;
                        // A status of 0 reads as offline, any other value as online.
                        if (info.status != 0) {
                            inStringId = R.string.metadata_status_online;
                        } else {
                            inStringId = R.string.metadata_status_offline;
                        }
                        String status = getString(inStringId);
                        // Five lines joined by the line separator, with no separator after the
                        // last: status, current and unique listeners, peak, max, bitrate.
                        String message = status + lineSeparator;
                        String listeners = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        message = message + listeners + lineSeparator;
                        String peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        message = message + peakListeners + lineSeparator;
                        String maxListeners = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        message = message + maxListeners + lineSeparator;
                        String bitrate = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        message = message + bitrate;
                        trackInfoShoutcast = message;
                    } else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides their rows; the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the view only
                    // while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets shuffle on both the screen's and the service's playlist and stores it under
     * PLAYLIST_MODE, which getPlayMode checks before anything else; a non-empty message is shown
     * as a toast.
     */
    private void setPlayMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Sets repeat on the service and on the screen's playlist and stores REPEAT_MODE, which the
     * playlist receiver applies to every loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where it matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This compares the service's list with the screen's playlist field, which both
                // callers have just set to newPlaylist. When they match, the index lookup is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service on some other playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item there is the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: service index 4 holds a different item →
                    // search; found at 6 → index 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, including -1 from a failed search,
                    // leaves the new list's own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows drawn from the new list show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service holds no playlist, so a freshly bound empty service
            // receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stops the blinker and leaves the label visible, so a pause does not end with the time
     * hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * onStop drops the seek bar, so it is looked up again here before being reset.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev513556.app519050.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both buttons share onOKClickListener, which is why the callers' listeners switch on which;
     * dismissing without a button goes to onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOKClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Shoutcastradio_1627155748_c05edcf05c.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOKClickListener).setNegativeButton(android.R.string.cancel, onOKClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown, and play hidden, only when playback is wanted and the service holds this
     * screen's playlist; otherwise play is shown. The buttons are looked up on first need.
     */
    private void updatePlayPauseButtons(boolean shouldBePlaying) {
        boolean showPause = (shouldBePlaying) && (isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Extra gate for system sounds when write-settings access is missing: records the request and,
     * on OK, opens the system screen for this package; onActivityResult then resumes with
     * setSoundWithPermission or clears the request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionCode = type;
        pendingTrackPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                        return;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        };

        showPermissionDialog(getString(com.mivorio.dev513556.app519050.R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One Toast is reused, so a new message replaces the visible text instead of queueing behind
     * it.
     */
    private void showMessage(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Shoutcastradio_1627155748_c05edcf05c.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch color: the toolbar theme's text color is used when the theme attribute
     * resolves, otherwise toolbarIconColor keeps its value. The accent starts as the icon color
     * and is replaced by ThemeUtils.getAccentColor when the theme resolves; the icon color tints
     * play, pause, stop, the title and the time.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev513556.app519050.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarIconColor = swatchColor;
            }
        } else {
            toolbarIconColor = swatchColor;
        }
        toolbarAccentColor = toolbarIconColor;
        int themeResId = ThemeUtils.getThemeResId(this, com.mivorio.dev513556.app519050.R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
        }
        ImageView playView = (ImageView) findViewById(com.mivorio.dev513556.app519050.R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.mivorio.dev513556.app519050.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarIconColor);
        }
        TextView timeView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }
        ImageView stopView = (ImageView) findViewById(com.mivorio.dev513556.app519050.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, external storage, a playlist, a valid index with an item, a live stream,
     * and a ringtone on a device without a phone radio; each failure shows a long toast. Only when
     * all pass is SetRingtoneService started with the item, the playlist's folder and the type.
     */
    private void setAsSound(int position, int type) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Shoutcastradio_1627155748_c05edcf05c.this,
                                getString(com.mivorio.dev513556.app519050.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if ((!hasCellularRadio()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones are refused on devices whose TelephonyManager reports no phone
                        // type; notification and alarm sounds are still allowed.
                        Toast.makeText(Shoutcastradio_1627155748_c05edcf05c.this,
                                com.mivorio.dev513556.app519050.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(Shoutcastradio_1627155748_c05edcf05c.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Shoutcastradio_1627155748_c05edcf05c.this, com.mivorio.dev513556.app519050.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Shoutcastradio_1627155748_c05edcf05c.this, com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Shoutcastradio_1627155748_c05edcf05c.this,
                    getString(com.mivorio.dev513556.app519050.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and the receivers' no_track comparisons, and shows it
     * when the title view can be found.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * The time label is looked up on first need; text set while the layout lacks it is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes position current, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX; nothing is sent when the adapter has no item there or audioService is still
     * null.
     */
    private void playTrack(int position) {
        PlaylistAdapter adapter;
        AudioItem item;
        Intent serviceIntent;
        if (playlist != null) {
            // The index is set before the item checks, so it changes even when no play intent
            // follows.
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Shoutcastradio_1627155748_c05edcf05c.this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Dropping the title view makes the next updatePlaybackUi write the now-playing text,
            // since it sets the status only while this view is null.
            this.trackTitleView = null;
            // With no live connection the play intent doubles as the bind intent; otherwise the
            // controls are refreshed at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested stops onStart from binding a second time.
                bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Name of a RingtoneManager type for the toasts; any other type throws
     * IllegalArgumentException, and setSoundWithPermission passes only the three types.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                stringId = com.mivorio.dev513556.app519050.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = com.mivorio.dev513556.app519050.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = com.mivorio.dev513556.app519050.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist built without tracks as the manager's current one, then sends EXPAND
     * with the four resource arrays and the same file name loadPlaylistIfStale uses.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Shoutcastradio_1627155748_c05edcf05c/radio_playlist_13";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlayMode();
        // Repeat starts OFF; the playlist receiver replaces it with the saved REPEAT_MODE once the
        // expansion is broadcast.
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627155748_c05edcf05c_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position and handles autoplay. Autoplay starts only while the service is stopped, or
     * paused on a different playlist, so it does not cut into active playback. Example:
     * autoPlayTrack 3, service paused on another list → track 3 plays.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView playlistView = recyclerView;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1627155748_c05edcf05c));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if ((playlist != null) && (audioService != null)) {
            boolean isServicePlaylist;

            if (autoPlayTrack >= 0) {
                isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isServicePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the request is not retried later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isServicePlaylist))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private static final String KEY_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String PREFS_NAME = "com.mivorio.dev513556.app519050.AudioActivity";

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: stored PLAYLIST_MODE, then the screen's playlist, then the service, then
     * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode persistedPlayMode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            persistedPlayMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (persistedPlayMode == null) {
            if (playlist != null) {
                persistedPlayMode = playlist.shuffleMode;
            } else if (audioService != null) {
                persistedPlayMode = audioService.getShuffleMode();
            } else {
                persistedPlayMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return persistedPlayMode;
    }

    /**
     * Scrolls to the row stored by saveListState, row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index; nothing is stored before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * false with no service or no playlist.
     */
    private boolean isServicePlayingPlaylist() {
        boolean playing = false;
        if ((audioService != null) &&
                (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(servicePlaylist);
        }

        return playing;
    }

    /**
     * Before API 23 there is no write-settings check and the answer is true.
     */
    private boolean canWriteSettings() {
        boolean willBeAllowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            willBeAllowed = Settings.System.canWrite(this);
        }

        return willBeAllowed;
    }

    /**
     * Does nothing unless the service holds this playlist. With a current track it shows the
     * position and, while playing, restarts the one-second updater; without one it shows 0:00. The
     * play/pause pair then follows isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            boolean isServicePlaylist = isServicePlayingPlaylist();

            if (isServicePlaylist) {
                if (audioService.hasCurrentTrack()) {
                    // The status is written only while the title view is null, as after onStop and
                    // playTrack drop it; setStatusText then looks the view up again.
                    if (trackTitleView == null) {
                        String trackName = audioService.getNowPlayingText();
                        setStatusText(trackName);
                    }

                    String curPosition;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        curPosition = TimeFormatter.format(seekPosition);
                    } else {
                        curPosition = "0:00";
                    }
                    setCurrentTimeText(curPosition);
                    // Removing first keeps a second copy from being queued on the time label.
                    if ((audioService.isPlaying()) && (currentTimeView != null)) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                boolean shouldBePlaying = audioService.isPlaying();
                updatePlayPauseButtons(shouldBePlaying);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device reporting
     * PHONE_TYPE_NONE is treated as lacking one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A read-only mount does not equal MEDIA_MOUNTED, so it counts as unavailable here.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the animation is shown by expanding its action view and the flag
     * stays false; without it the flag records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean animate;
        MenuItem localMenuItem = refreshMenuItem;
        if (localMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(localMenuItem);
            animate = false;
        } else {
            animate = true;
        }
        refreshAnimating = animate;
    }

    /**
     * Collapses the action view when the menu item exists and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        MenuItem localMenuItem = refreshMenuItem;
        if (localMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(localMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Registers the screen's playlist as the manager's current one before sending SAVE with the
     * playlist file name, so the request goes out with that playlist in place.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.action.SAVE",
                null,
                Shoutcastradio_1627155748_c05edcf05c.this,
                Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627155748_c05edcf05c_playlist.json");
        Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev513556.app519050.R.string.Shoutcastradio_1627155748_c05edcf05c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev513556.app519050.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions are ignored; any other row plays through playTrack and logs a Play event.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627155748_c05edcf05c");
    }

    /**
     * On return from the write-settings screen the sound request resumes at the storage-permission
     * step if access is now granted and a request is pending; otherwise it is dropped. Every
     * request code also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingTrackPosition != -1)) {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackPosition);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play resends the play action for the current track, pause and stop send the service's
     * actions, prev and next go through the service when it holds this playlist, shuffle toggles
     * and repeat cycles. Service actions need a non-null audioService.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            int vId = v.getId();
            if (vId == com.mivorio.dev513556.app519050.R.id.play) {
                if (audioService != null) {

                    // The playlist is handed over first so the play intent refers to this list;
                    // the track index is the playlist's current one, 0 without a playlist, and -1
                    // is passed on unchanged when no track is current.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            Shoutcastradio_1627155748_c05edcf05c.this,
                            audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627155748_c05edcf05c");
                }

            } else if (vId == com.mivorio.dev513556.app519050.R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Shoutcastradio_1627155748_c05edcf05c.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else {
                if (vId == com.mivorio.dev513556.app519050.R.id.stop) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Shoutcastradio_1627155748_c05edcf05c.this, audioService.getClass());
                        startService(stopIntent);
                    }

                } else if (vId == com.mivorio.dev513556.app519050.R.id.prev) {
                    if (isServicePlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, Shoutcastradio_1627155748_c05edcf05c.this, audioService.getClass());
                        startService(prevIntent);

                    } else if (playlist != null) {
                        // Off the service's playlist, prev only moves the local current index and
                        // redraws the rows; nothing plays. Next below works the same way.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Shoutcastradio_1627155748_c05edcf05c.this,
                                com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                } else if (vId == com.mivorio.dev513556.app519050.R.id.next) {
                    if (isServicePlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, Shoutcastradio_1627155748_c05edcf05c.this, audioService.getClass());
                        startService(nextIntent);

                    } else if (this.playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Shoutcastradio_1627155748_c05edcf05c.this,
                                com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                } else if (vId == com.mivorio.dev513556.app519050.R.id.indicator_shuffle) {
                    if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev513556.app519050.R.string.audio_shuffle_is_on));
                    } else {
                        setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev513556.app519050.R.string.audio_shuffle_is_off));
                    }

                } else if (vId == com.mivorio.dev513556.app519050.R.id.indicator_repeat) {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a null playlist or repeat mode
                    // counts as OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode) {

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev513556.app519050.R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev513556.app519050.R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev513556.app519050.R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar or removed; the refresh item is kept only when
     * needRefreshAction is true, and a refresh animation requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev513556.app519050.R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev513556.app519050.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev513556.app519050.R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(com.mivorio.dev513556.app519050.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev513556.app519050.R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev513556.app519050.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev513556.app519050.R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev513556.app519050.R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls background as it is; darkColor goes to applyThemeColors,
     * where -1 selects the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev513556.app519050.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(darkColor);
    }

    /**
     * Builds the controls and the list, restores saved state, takes autoplay from the opening
     * intent, then picks the playlist source: an immediate build from resources, a LOAD request,
     * or waiting on a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev513556.app519050.R.string.Shoutcastradio_1627155748_c05edcf05c_activity_title);

        // The stub is replaced by the radio_controls layout; setInflatedId(NO_ID) lets the
        // inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Shoutcastradio_1627155748_c05edcf05c.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Shoutcastradio_1627155748_c05edcf05c.this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(this.seekListener);
        }
        // recyclerView is used without null checks here and in other methods, so the layout must
        // contain R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(Shoutcastradio_1627155748_c05edcf05c.this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean showProgress = false;
        // Restores the track info fields and flags; a pending track info item means the progress
        // dialog was up, which forces the playlist load below to a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO));
            if (pendingTrackInfoItem != null) {
                showProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(KEY_IS_REFRESH_ANIMATING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_PLAYLIST_EXPANDABLE);
        }

        Intent openingIntent = getIntent();
        // Autoplay is read only on first creation, so a recreated screen does not start the track
        // again.
        if (openingIntent != null && savedInstanceState == null) {
            autoPlayTrack = openingIntent.getIntExtra("AutoPlayTrack", -1);
            openingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With no load running, an expandable playlist is requested from the manager and shown
        // when its broadcast arrives; otherwise it is built here from the four arrays and shown at
        // once. With a load running no second request is sent, and only the spinner restarts if an
        // expansion is in progress.
        if (!Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.isLoading(Shoutcastradio_1627155748_c05edcf05c.this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(Shoutcastradio_1627155748_c05edcf05c.this,
                            com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_types,
                            com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // Example: track info dialog open or its fetch pending → max age 0; neither → 24
                // hours.
                boolean requirementsMet = (!showingTrackInfo) &&
                        (!showProgress);
                if (requirementsMet) {
                    maxAge = TWENTY_FOUR_HOURS_IN_MILLISECONDS;
                } else {
                    maxAge = 0L;
                }

                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Shoutcastradio_1627155748_c05edcf05c/radio_playlist_13";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_files,
                        com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_titles,
                        com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_descriptions,
                        com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The flags are recomputed only on first creation; a recreated screen keeps the
            // restored values.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(Shoutcastradio_1627155748_c05edcf05c.this,
                        com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_types,
                        com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1627155748_c05edcf05c_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.isExpanding(Shoutcastradio_1627155748_c05edcf05c.this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev513556.app519050.R.id.contentAdLayout);
        AdManager.loadContentAd(Shoutcastradio_1627155748_c05edcf05c.this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so applyThemeColors uses the toolbar theme's text color.
        int swatchColor = -1;

        applyThemeColors(swatchColor);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it on every show. OK or cancel on the
     * track info dialog clears showingTrackInfo so a recreated screen does not treat it as open.
     * Cancelling the progress dialog cancels the fetch and removes the dialog so the next show
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev513556.app519050.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev513556.app519050.R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev513556.app519050.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancellation acts only while a task is recorded; once the task has
                        // finished and cleared trackInfoTask, showTrackInfo removes the dialog
                        // itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playlist state whenever the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Item ids carry the row position and group ids the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, and ringtone also needs a phone radio. Without an item at a
     * valid position only the header is set, yet sound and share entries can still be added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev513556.app519050.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasCellularRadio()) {
                    menu.add(1, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes to super. Group 6 opens the progress dialog,
     * whose preparation starts the fetch; other groups run in the switch, and each listed group
     * returns true even when its flag or checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int switchInt = item.getGroupId();
            if (switchInt != 6) {
                Intent intent = null;
                switch (switchInt) {
                    // Sound entries check write-settings access first: when it is granted the
                    // storage permission step follows at once, otherwise the write-settings screen
                    // is requested and onActivityResult resumes the request.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
                                break;
                            }
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                                break;
                            }
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
                                break;
                            }
                            requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
                        }
                        break;
                    // Shares the item's text, or listening_to with the station name when
                    // buildNowPlayingText yields nothing; a missing playlist or item shows a toast
                    // and starts no intent.
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItemA = this.playlist.getItem(position);
                                if (audioItemA != null) {
                                    String text = buildNowPlayingText(audioItemA);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Plays a downloadable, non-live item after caching it: the play intent to
                    // AudioService carries the index, player type, playlist id, manager prefix,
                    // title and a pending intent that reloads the playlist file, and is itself
                    // wrapped in a PendingIntent handed to the cache download with autoplay.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) &&
                                    (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                // Distinct request codes keep PendingIntent.getService with flags
                                // 0 from returning an earlier matching PendingIntent that still
                                // carries its old extras.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String trackTitle = audioItem.title;
                                Intent trackIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                        null,
                                        Shoutcastradio_1627155748_c05edcf05c.this,
                                        AudioService.class);

                                trackIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                                trackIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    trackIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                                }

                                trackIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.getActionPrefix());
                                if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                    trackIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.createLoadIntent(
                                        this, "Shoutcastradio_1627155748_c05edcf05c_playlist.json");
                                trackIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent cacherIntent = PendingIntent
                                        .getService(this, requestCode, trackIntent, 0);

                                if (cacherIntent != null) {
                                    // With the cache service bound the download goes straight to
                                    // it; otherwise a DOWNLOAD intent starts the service with the
                                    // same uri, autoplay flag and pending intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, cacherIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", cacherIntent);
                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627155748_c05edcf05c");
                                } else {
                                    Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Queues the download without autoplay, directly on a bound cache service or
                    // through a DOWNLOAD intent with AUTOPLAY false.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if ((audioItem != null) &&
                                    (audioItem.isDownloadable()) &&
                                    (!audioItem.type.isLiveStream())) {
                                if (this.audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    this.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the selection is
                    // ignored.
                    case 13:
                        if ((this.playlist != null) &&
                                (this.audioCacheService != null)) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627155748_c05edcf05c");
                        break;
                    // Pause here and stop in group 17 act only on the row the service is currently
                    // on in this playlist; other rows are ignored.
                    case 16:
                        if ((this.audioService != null) &&
                                (this.playlist != null) &&
                                (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                                (this.playlist.isCurrentIndex(position))) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(),
                                    null,
                                    Shoutcastradio_1627155748_c05edcf05c.this,
                                    this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if ((this.audioService != null) &&
                                (this.playlist != null) &&
                                (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                                (this.playlist.isCurrentIndex(position))) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(),
                                    null,
                                    Shoutcastradio_1627155748_c05edcf05c.this,
                                    this.audioService.getClass()));
                        }
                        break;
                    // Resets a row's saved progress to 0. The current row also stops playback and
                    // is redrawn even without a cache service; another row is reset, and the list
                    // redrawn, only with a bound cache service.
                    case 18:
                        boolean refreshListView = false;
                        if ((this.audioService != null) &&
                                (this.playlist != null)) {
                            if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                                    (this.playlist.isCurrentIndex(position))) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                }
                                refreshListView = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                refreshListView = true;
                            }
                            if (refreshListView) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy, directly on a bound cache service or through a
                    // DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItemA = this.playlist.getItem(position);
                            if (audioItemA != null) {
                                if (this.audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                            audioItemA.uri);
                                    this.startService(intent);
                                } else {
                                    this.audioCacheService.delete(audioItemA.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Storing the item before showDialog lets onPrepareDialog choose the fetch for it.
                AudioItem audioItemA = playlist.getItem(position);
                if (audioItemA != null) {
                    pendingTrackInfoItem = audioItemA;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * For the track info dialog each section is shown with its heading and line views only when
     * its text is non-empty. For the progress dialog the pending item selects the fetch: live
     * stream info, an asset's info or a remote file's info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        Object localObject;
        View v;
        TextView tv;
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                localObject = this.trackInfoView;
                if (localObject != null) {
                    v = ((View) localObject).findViewById(com.mivorio.dev513556.app519050.R.id.title_text);
                    if (v != null) {
                        tv = (TextView) v;
                        String str = this.trackInfoTitle;
                        if ((str != null) && (str.length() > 0)) {
                            localObject = this.trackInfoTitle;
                        } else {
                            localObject = getString(com.mivorio.dev513556.app519050.R.string.track_has_no_title);
                        }
                        tv.setText((CharSequence) localObject);
                    }

                    localObject = this.trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.description_heading);
                    v = this.trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.description_line);
                    tv = (TextView) this.trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling earlier could be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                Shoutcastradio_1627155748_c05edcf05c.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.GONE);
                        }

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    localObject = this.trackInfoView.findViewById(R.id.artist_heading);
                    v = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.GONE);
                        }

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    localObject = this.trackInfoView.findViewById(R.id.album_heading);
                    v = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.GONE);
                        }

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    localObject = this.trackInfoView.findViewById(R.id.year_heading);
                    v = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if ((!TextUtils.isEmpty(this.trackInfoYear)) && (this.trackInfoYear.length() > 0)) {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.GONE);
                        }

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    localObject = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    v = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.VISIBLE);
                        }

                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localObject != null) {
                            ((View) localObject).setVisibility(View.GONE);
                        }

                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream info only for a uri other than lastBadHtml; for that
                // uri the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Shoutcastradio_1627155748_c05edcf05c_DownloadListener(this, item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // pendingTrackInfoItem stays set while the task runs so onSaveInstanceState keeps
                // it.
                this.pendingTrackInfoItem = item;
                TrackInfoCallback callback = new Shoutcastradio_1627155748_c05edcf05c_TrackInfoCallback(this, item);
                // Bundled assets are opened from the playlist's folder, or the default folder
                // without a playlist. A failed open clears the task and item and posts a
                // ShowTrackInfoTask for the item instead.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        // Example: folder "audio" and uri "a.mp3" → "audio/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String filePath = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Shoutcastradio_1627155748_c05edcf05c_ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item is handed to RemoteTrackInfoTask with its uri.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch. The dialog is removed, with a toast,
            // in a posted call, after this preparation has finished.
            if (this.handler != null) {
                handler.post(new Shoutcastradio_1627155748_c05edcf05c_ErrorToast(this));
            }
        }
    }

    /**
     * Codes 1 to 3 set the stored row as ringtone, notification or alarm sound when the first
     * result is granted; a denial or an empty result does nothing. Every path ends with the
     * pending request cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expandable playlists are refreshed on return to the screen: an EXPANDED status expands
     * again, a SAVED status reloads the file with a 24-hour max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.getStatus(Shoutcastradio_1627155748_c05edcf05c.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(TWENTY_FOUR_HOURS_IN_MILLISECONDS);
            }
        }
    }

    /**
     * The scroll offset is taken from the live view only while the track info dialog is open;
     * otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_IS_REFRESH_ANIMATING, refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * registers the three receivers once each and refreshes the controls. onStop reverses these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START",
                    null,
                    Shoutcastradio_1627155748_c05edcf05c.this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The bound flag takes bindService's result, so a refused bind is tried again on the
            // next start.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627155748_c05edcf05c.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // onStop dropped the seek bar, so it is looked up again before updatePlaybackUi and the
        // receivers move it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync pass, unbinds both
     * services, unregisters the receivers and stops the updater, blinker and spinner. Cached views
     * are dropped so later calls look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Shoutcastradio_1627155748_c05edcf05c_PlaylistManager.isBusy(Shoutcastradio_1627155748_c05edcf05c.this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        // A pending bind is unbound too, so a connection arriving after onStop is not kept.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch, clears the pending item, stops the blinker and drops
     * the service reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each branch sets handled; unhandled items, including the two shuffle items that return
     * false, also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Only shows a toast; no track is looked for.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first so the refreshed list reopens at the same row
            // through restoreListScroll.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1627155748_c05edcf05c");
                handled = true;
                break;
            // Repeat items need a playlist; without one they count as unhandled and go to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The text comes from the service's now-playing text plus a shareable uri when the
            // service has a current track, else from the playlist's current item, else
            // listening_to with the station name. Example: now playing "Song", uri "u" →
            // listening_to("Song") + " u".
            case R.id.share: {
                String listeningToText = "";
                if ((this.audioService != null) && (this.audioService.hasCurrentTrack())) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if ((nowPlayingText != null) &&
                            (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        listeningToText = getString(R.string.listening_to, nowPlayingText);
                    }
                    // The uri is appended after the formatted text, outside the listening_to
                    // format, and even when the now-playing text equalled no_track and was left
                    // out.
                    AudioItem estimatedItem = this.audioService.getCurrentItem();
                    if ((estimatedItem != null) &&
                            (estimatedItem.hasShareableUri())) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + estimatedItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    listeningToText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = listeningToText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : listeningToText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the service's stop action; the item counts as handled even without a
            // service.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, Shoutcastradio_1627155748_c05edcf05c.this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
}
