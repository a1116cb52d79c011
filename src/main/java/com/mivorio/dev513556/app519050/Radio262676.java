/*
 * Shows a radio station playlist in a RecyclerView with play, pause, stop and seek controls, and
 * keeps it in step with a bound AudioService that does the playback. onCreate either builds the
 * playlist from resource arrays or asks Radio262676_PlaylistManager to load or expand it; the
 * manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then installs it. onStart binds the
 * audio and cache services and registers three local receivers, and onStop saves the playlist,
 * unbinds the services and unregisters the receivers, so the receivers and service fields are live
 * only between those calls. The playlist and audioService fields are shared by the receivers,
 * service callbacks and menu handlers.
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
import android.content.res.AssetManager;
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
import java.lang.ref.WeakReference;

/**
 * onClick handles the play, pause, stop, previous, next, shuffle and repeat control ids, and
 * through PlaylistAdapter's listener interfaces this class also receives row taps and builds row
 * context menus. Row position is the common currency: a tap plays that index, and each context
 * menu entry carries the position as its item id so onContextItemSelected can find the row again.
 */
public class Radio262676 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText and restored in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED paths
     * compare it with the no_track string: a title that holds that string is left alone, and any
     * other title is blanked.
     */
    private String statusText;
    /**
     * Playback service taken from the binder's weak serviceRef in onServiceConnected, so it can be
     * null even after connecting; onDestroy sets it back to null. Most uses check it for null
     * first, or go through isPlayingPlaylist, which includes that check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop uses it to
     * decide whether to unbind, then clears it along with audioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass started each time the cache service connects; onStop cancels it and drops
     * the reference, and onPostExecute skips its work once cancelled.
     */
    private CacheUpdateTask cacheUpdateTask;
    private int toolbarSwatchColor;
    private View trackInfoView;
    /**
     * Starts at -1, which onCreate treats as unset and replaces with
     * StationNames.getDefaultIndex(this). Despite its name it is then passed to
     * StationNames.getName whenever a share has no track text, so it chooses the station name used
     * in the fallback message.
     */
    int defaultToolbarColor = -1;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view, onCreate restores it with a default of 0, and onPrepareDialog scrolls
     * back to it after layout; showTrackInfo and refreshTrackInfo reset it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the track info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog hides any section whose text is null or empty, and all six survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information dialog 3 is fetching. Context menu group 6 sets it before
     * showDialog(3), onPrepareDialog reads it to pick the fetch task, and a finished, cancelled or
     * failed fetch clears it. It is saved as a Parcelable, so a non-null value after recreation
     * marks track info as being restored.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that isNotLastBad compares against: when a live stream's uri equals it, onPrepareDialog
     * skips the network fetch and shows empty info straight away. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this station's resource arrays. When true the list goes
     * through Radio262676_PlaylistManager: onCreate loads the saved file, onRestart reloads or
     * re-expands it by status, and onStop saves it. When false, onCreate builds the list directly
     * from the arrays.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both consumes it and clears it;
     * autoPlayTrackIndex takes priority over it.
     */
    private boolean startPlaybackOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null when the menu is not built yet or the
     * action was removed; showRefreshProgress and hideRefreshProgress expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before refreshMenuItem exists, so onCreateOptionsMenu can
     * start the progress once the item is found. It is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressStartPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK button and its cancel listener clear it.
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to request a
     * zero max age when loading the playlist file.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Ringtone request waiting on a permission: the type code (1 ringtone, 2 notification, 3
     * alarm, matching the context menu groups) together with the playlist index. Both are -1 when
     * nothing is pending, and the cancel, deny and completion paths reset them together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private TrackInfoHolder pendingDialogState;
    /**
     * Views found lazily through findViewById, since the controls come from a ViewStub inflated in
     * onCreate. onStop nulls trackTitleView and seekBar so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated mode changes update a single toast with new text.
     */
    private Toast statusToast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time texts, set by
     * applyToolbarColor from the swatch text color or the toolbar theme. secondaryToolbarColor is
     * the theme accent derived from it.
     */
    private int primaryToolbarColor = 0xdfffffff;
    private int secondaryToolbarColor = 0xdfffffff;

    /**
     * serviceBound is set by onServiceConnected. serviceBinding is set as soon as bindService is
     * called in onStart or playTrack, so onStart does not bind twice while a connection is
     * pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the ringtone, notification, alarm and share context menu entries.
     * onCreateContextMenu adds an entry only when its flag is set, and onContextItemSelected
     * checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
     * false, it removes the item.
     */
    private boolean showShareAction = true;
    /**
     * Next visibility the blinker applies to the time view; each tick applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it. showTrackInfo and the
     * dialog 3 error paths use it to run dialog work on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is played once the playlist and the service are both present, by
     * onServiceConnected or refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Applies broadcasts from Radio262676_PlaylistManager. A loaded or expanded list replaces the
     * shown one and is handed to the service, a missing file triggers an expansion, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Radio262676 activity = Radio262676.this;
            if ("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before activity.playlist is replaced, so it tells whether the service
                // has no list or is playing the list that was on screen. In that case the new list
                // is also set on the service below.
                boolean playlistOnList = activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                // A freshly loaded list starts with the saved repeat mode, else OFF. The shuffle
                // mode comes from getPlaylistMode().
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(activity.getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = activity.getPlaylistMode();
                // Read through the manager's static getCurrentPlaylist; when it is null nothing on
                // screen changes.
                Playlist loaded = Radio262676_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    activity.playlist = loaded;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first, so the new list carries the service's
                    // current track before the adapter is rebound. refreshPlaylistView may then
                    // start a pending autoplay, and savePlaylist writes the list back through the
                    // manager.
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshPlaylistView();
                    activity.savePlaylist();
                    if (playlistOnList) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 3;
                    }
                    activity.updateNowPlaying();
                    // If the service is paused on this list, the blinker is stopped, matching the
                    // Paused case of AudioServiceReceiver.
                    if (activity.audioService != null && activity.isPlayingPlaylist()) {
                        if (activity.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (activity.blinker != null) {
                                activity.blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the station's resource
                // arrays.
                activity.expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that no save is requested here, since the
                // expand request already passed SAVE_AFTER_EXPANDING. The refresh progress is
                // hidden even when no list came back.
                boolean playlistOnList = activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(activity.getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = activity.getPlaylistMode();
                Playlist loaded = Radio262676_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    activity.playlist = loaded;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshPlaylistView();
                    if (playlistOnList) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 3;
                    }
                }
                activity.hideRefreshProgress();
            } else if (!"com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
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
     * Mirrors playback broadcasts onto the controls. A broadcast is dropped unless the service is
     * playing this activity's playlist, so playback started from another list leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Radio262676 activity = Radio262676.this;
            if (!activity.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState; a missing or
                // unknown value makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the pause button, starts the time blinking and resets the
                    // position to 0:00, while the title takes the service's now-playing text.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.blinker != null && activity.currentTimeView != null) {
                            activity.blinker.start();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset to 0.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.blinker != null && activity.currentTimeView != null) {
                            activity.blinker.start();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is blanked unless it currently shows the no_track
                        // message.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);
                        if (activity.blinker != null && activity.currentTimeView != null) {
                            activity.blinker.start();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused stops the blinker and leaves the time visible, so the frozen position
                    // stays readable.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.blinker != null) {
                            activity.blinker.stop();
                        }
                        if (activity.currentTimeView != null) {
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so they can reflect the new playback
                // state. recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    int progressValue = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(progressValue);
                    activity.setTimeText(TimeFormatter.format(progressValue));
                } else {
                    int progressValue = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormatter.format(progressValue));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null && activity.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                activity.setTrackTitle(text);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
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
     * Reconciles this activity with the service once bound. The service's own playlist wins when
     * it is the same list, so the current index and state it holds are shown. A service with no
     * tracks gets this activity's list, and a list unrelated to this one is left on the service
     * untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a weak reference, so get() can yield null; the
            // checks below allow for that.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks, so it takes this list, with autoplay turned off on
                // the service.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch-time track index takes priority over startPlaybackOnLoad, and both are
                // cleared once one of them fires. They stay set while the playlist is still null,
                // so refreshPlaylistView can act on them after loading.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Returns null unless the service is playing this playlist, so the listener gets no
            // service to seek while another list plays.
            return isPlayingPlaylist() ? audioService : null;
        }
    };
    /**
     * On connection the cache service switches to audio_cache.dat and merges this station's
     * Radio262676_cache.dat into it. A CacheUpdateTask then reconciles cache entries with the
     * playlist in the background. The task is created fresh for each connection because an
     * AsyncTask instance can run only once.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio262676_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Radio262676.this;
            cacheUpdateTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingDialogState = null;
        }
    };

    /**
     * Blinks the elapsed time: each tick shows or hides currentTimeView according to blinkVisible
     * and then flips the flag. AudioServiceReceiver starts it for Preparing, Stopped and Playing,
     * and stops it for Paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second while it plays, and a position of -1 shows 0:00.
     * The runnable reposts itself on the seek bar, or on the time view when the seek bar is
     * missing. It stops reposting as soon as the service is no longer playing, and
     * updateNowPlaying restarts it.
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view on first use and does nothing when the layout has none, so callers
     * need no null checks.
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
     * Records the text in statusText before touching the view, so the title reaches saved state
     * even when the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The buttons send intents to the service's own actions through startService instead of
     * calling its methods. Play hands the shown playlist to the service and starts at the
     * playlist's current index, or at 0 when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio262676");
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
                if (isPlayingPlaylist()) {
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
                if (isPlayingPlaylist()) {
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
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the shown playlist, and stores it as REPEAT_MODE,
     * which PlaylistManagerReceiver applies to each newly loaded or expanded list. commit() writes
     * synchronously. The menu paths pass a null message, so only the repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save in shared preferences...
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Display status...
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Sets the shuffle mode on both the shown playlist and the service's playlist, which may be
     * different objects. It also stores it as PLAYLIST_MODE, which getPlaylistMode prefers over
     * either list's own value.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Save in shared preferences...
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Display status...
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private static String getAnalyticsEventName() {
        String className = "Radio";
        String event = className.toLowerCase() + "_event";
        return event;
    }

    /**
     * Asks Radio262676_PlaylistManager to load Radio262676_playlist.json, passing ageMillis as the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the LOADED, NOT_LOADED and ERROR
     * broadcasts, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistFile(long ageMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.action.LOAD",
                null, this, Radio262676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262676_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * Rebuilds the list from the station's resource arrays through the manager. A playlist with
     * this station's name, the saved shuffle mode, repeat OFF and this class as owner is set as
     * the manager's current playlist before the service is started. The request carries the four
     * array ids, the file name and SAVE_AFTER_EXPANDING. The refresh progress starts here and ends
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio262676_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio262676/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio262676_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262676_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262676_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262676_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262676_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262676_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist loaded) {
        // Leaves the service alone when it has a list that is neither the shown one nor the same
        // as the loaded one. When the service's list differs from the shown one but is the same
        // list as loaded, its current index is carried over. That index is kept if its item is the
        // service's current item; otherwise the current item is searched in loaded, first as an
        // item and then by uri. For example, if index 4 does not hold the playing item X and X
        // sits at 2 in loaded, loaded moves to 2; if X is absent, loaded is unchanged.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = loaded.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(serviceIndex)) {
                        loaded.setCurrentIndex(serviceIndex);
                    }
                }
                // The loaded list also takes the service's playback state, and then it becomes the
                // service's playlist.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Binds the shown playlist to the RecyclerView, creating the adapter on first use, restores
     * the saved scroll position and then consumes any pending autoplay. It does nothing before
     * onCreate has set recyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio262676));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on some other list; a pause on this list is left alone. Either
                // way the pending request is cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startPlaybackOnLoad = false;
            } else if (startPlaybackOnLoad) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
                startPlaybackOnLoad = false;
            }
        }
    }

    /**
     * Preference file under a fixed name that holds REPEAT_MODE and PLAYLIST_MODE. The list scroll
     * position goes to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode. A stored PLAYLIST_MODE wins, then the shown playlist's mode, then
     * the service's, and SEQUENTIAL applies when none of these exist. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getAppPreferences().getString("PLAYLIST_MODE", null);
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
     * Moves the playlist to index. When the adapter has an item there and the service is bound, it
     * hands the list to the service and sends a play intent for that index. trackTitleView is
     * nulled so that updateNowPlaying sets the title afresh. If the service is not bound yet, the
     * same play intent is used to bind it, and the connection callback then refreshes the display.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's playback state and
     * current index, in the activity's own preferences. Nothing is written when layoutManager is
     * null, and restoreListScroll reads back only listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0 so restoring scrolls to the top.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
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
     * Scrolls to the stored listIndex, or to 0 when none was saved; refreshPlaylistView calls it
     * after each rebind.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int top = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same list as the one shown. The
     * receivers, controls and seek listener use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the pause button in place of play only when playing is true and the service is playing
     * this list; any other case shows play. For example, updatePlayPauseButtons(true) while
     * another list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". A remote item then gets a space
     * and its uri appended. With no title, the uri alone is used. A non-empty result is wrapped in
     * the listening_to format string; otherwise an empty string is returned.
     */
    private String getNowPlayingText(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                statusText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    statusText = item.uri;
                }
            }
        }
        if (statusText.length() > 0) {
            statusText = getString(R.string.listening_to, statusText);
        }
        return statusText;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio262676");
    }

    /**
     * Builds the row's menu with the row position as each entry's item id and the action as its
     * group: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected dispatches on the same group numbers. An invalid position leaves the
     * menu empty, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
    }

    /**
     * setAsRingtone uses this and refuses with a toast when external storage is not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressStartPending
     * defers the start to onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always drops any deferred start.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while it plays this list.
     * The title is rewritten only when trackTitleView is null, that is after playTrack or onStop
     * cleared it. The progress updater is removed from the time view before being posted there
     * again, so repeated calls do not stack extra copies on it.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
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
     * Sets the shown playlist as the manager's current playlist before asking it to save to
     * Radio262676_playlist.json; the list reaches the manager through setCurrentPlaylist, not
     * through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.action.SAVE",
                null, this, Radio262676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262676_playlist.json");
        Radio262676_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Keeps or removes the share and refresh items. When refresh is kept and a progress start was
     * deferred, the progress starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The shuffle items leave handled false, so the superclass also sees them after the mode
     * changes. The repeat items count as handled only when a playlist exists. Refresh saves the
     * scroll position before expanding, so the rebuilt list reopens at the same row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio262676");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text prefers the service's current track: its now-playing text wrapped in
            // listening_to, plus a space and the uri for a remote item. With no current track, the
            // playlist's current item goes through getNowPlayingText. If both give nothing,
            // listening_to wraps the station name from StationNames. For example, a remote track
            // whose now-playing text is Song gives the wrapped Song, a space and its uri.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                            !statusText.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, statusText);
                        nowPlayingText = statusText;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (nowPlayingText.length() == 0) {
                    String stationName = StationNames.getName(this, defaultToolbarColor);
                    nowPlayingText = getString(R.string.listening_to, stationName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Dispatches on the entry's group, with its item id as the playlist index; id -1 and unknown
     * groups go to the superclass. Groups 1 to 3 need write-settings access and then storage
     * permission before setAsRingtone runs. 4 shares a row and 6 opens the info dialog. 11 to 13
     * download, queue or cancel through the cache service, and 14 and 15 play. 16 to 18 pause,
     * stop or reset the current row, and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                // If settings can be written, the storage permission step runs now; otherwise the
                // user is sent to grant write-settings first, and onActivityResult resumes with
                // the same type and index.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveToStorageWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveToStorageWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveToStorageWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String statusText = getNowPlayingText(audioItem);
                                if (statusText.length() == 0) {
                                    String stationName = StationNames.getName(this, defaultToolbarColor);
                                    statusText = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusText);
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
                // Dialog 3 is the progress dialog. onPrepareDialog starts the fetch for
                // gettingTrackInfoItem, and showTrackInfo later replaces the progress dialog with
                // dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a file-based track and plays it once ready. A PLAY intent for
                // AudioService with the index, playlist id, manager prefix and title is wrapped in
                // a PendingIntent, and a second PendingIntent carries the manager's load intent
                // for the playlist file. Each gets its own request code from RequestCodes.next(),
                // so Android does not hand back an existing PendingIntent for a matching intent.
                // The bound cache service downloads directly; otherwise a DOWNLOAD intent carries
                // the same PendingIntent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int pendingCode = RequestCodes.next();
                            String playlistTitle = audioItem.title;
                            Intent downloadAndPlayIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            downloadAndPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                            downloadAndPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                downloadAndPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                            }
                            downloadAndPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio262676_PlaylistManager.getPrefix());
                            // Start playback on track downloaded and ready
                            if (playlistTitle != null && !playlistTitle.isEmpty()) {
                                downloadAndPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", playlistTitle);
                            }
                            Intent playlistLoadIntent =
                                    Radio262676_PlaylistManager.createLoadIntent(
                                            this, "Radio262676_playlist.json");
                            downloadAndPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent downloadAndPlayPendingIntent = PendingIntent.getService(this, pendingCode, downloadAndPlayIntent, 0);
                            if (downloadAndPlayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, downloadAndPlayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", downloadAndPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio262676");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download for a downloadable, non-live track through the bound cache
                // service, or else through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio262676");
                    break;
                // Pause applies only when the row is the current track of the list the service is
                // playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stops the service when the row is the one playing, and in either case sets the
                // row's stored progress to 0 when the cache service is bound, then redraws the
                // rows.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        boolean updatedListDisplay = false;
                        if (isPlayingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updatedListDisplay = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updatedListDisplay = true;
                        }
                        if (updatedListDisplay) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A background of -1 means the swatch has none, so the controls keep their color. The text
     * color goes to applyToolbarColor, where -1 means the toolbar theme's color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            int stationToolbarColor = backgroundColor;
            toolbarSwatchColor = stationToolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * A text color of -1 falls back to the toolbar theme's text color; if the theme attribute is
     * missing, the previous primaryToolbarColor stays. The secondary color is the theme accent
     * derived from the primary. Only the primary color is applied, as a SRC_IN filter on the
     * button icons and as the text color of the title and time.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeVal = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeVal != 0) {
                primaryToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeVal));
            }
        } else {
            primaryToolbarColor = textColor;
        }
        secondaryToolbarColor = primaryToolbarColor;
        int themeVal = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeVal != 0) {
            secondaryToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeVal), primaryToolbarColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryToolbarColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryToolbarColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index holds an item,
     * the item is not a live stream and, for a ringtone, that the device has a phone radio. The
     * first failed check shows a toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a device that has telephony.
                        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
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

    /**
     * Maps the three RingtoneManager types to display names for the toasts. Any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameRes;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameRes = R.string.alarm_sound;
                break;
        }
        String typeName = getString(typeNameRes);
        return typeName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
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

    void resetTrackInfo() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        gettingTrackInfoItem = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Finishes a fetch for item. The task fields are cleared right away, and the dialog work is
     * posted to the handler, which removes dialog 3, fills the texts and shows dialog 2. With real
     * stream info, the title becomes the item title, two line separators and the song title, for
     * example Station then Tune, and a block of status and listener lines is built. Null or
     * StreamInfo.empty() keeps the item title alone and leaves that block empty. Artist, album and
     * year are always blanked here.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String line = System.getProperty("line.separator");
                    if (info != null && info != StreamInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        line +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        line +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        line +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        line +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True when uri is non-null and differs from lastBadHtml, so a null uri counts as bad.
     */
    private boolean isNotLastBad(String uri) {
        boolean isNotLastBad = uri != null && !uri.equals(lastBadHtml);
        return isNotLastBad;
    }

    // True when the cache service has a file for the given cache path.
    private boolean cachedFileExists(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Sets up the views, restores the saved fields and starts getting the playlist. The controls
     * come from a ViewStub inflated with radio_controls. If the manager is idle, an expandable
     * list is loaded from its file, and any other list is built from the resource arrays at once.
     * If the manager is busy, the result arrives later by broadcast, and the refresh progress is
     * shown while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio262676_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultToolbarColor == -1) {
            defaultToolbarColor = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // These values were written by onSaveInstanceState; a saved item still being fetched also
        // counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
            progressStartPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The AutoPlayTrack extra is read only on a fresh start; after recreation the index
            // stays -1.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = false;
        if (!Radio262676_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio262676_track_types, R.array.Radio262676_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, one day, unless the track info dialog is showing or
                // being restored, in which case 0 is passed.
                long ageMillis = (!showingTrackInfo && !restoringTrackInfo) ?
                        86400000L : 0L;
                loadPlaylistFile(ageMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio262676/radio_playlist_4";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Radio262676_track_files,
                        R.array.Radio262676_track_titles,
                        R.array.Radio262676_track_descriptions,
                        R.array.Radio262676_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are worked out only on a fresh start; after
            // recreation they come from the saved state.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio262676_track_types, R.array.Radio262676_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio262676_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves what onCreate restores. The dialog scroll offset is read and written only while dialog
     * 2 shows, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * stored status. EXPANDED re-expands it and stops there, SAVED reloads the file with a one-day
     * max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio262676_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Dialog 2 is the track info alert built around audio_track_info, and both its OK button and
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it
     * while a fetch runs cancels the task, clears the item and removes the dialog so it is rebuilt
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled only while showingTrackInfo is set. Each of the artist, album, year,
     * trackInfoShoutcast and description sections shows its heading, line and text only when its
     * text is non-empty, and hides all three otherwise. An empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    header =
                            trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    header =
                            trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    header =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    header =
                            trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable, so it runs after the
                            // dialog has laid out its text; this happens only when a description
                            // is shown.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch that matches the item. A live stream uses StreamInfoTask unless its
            // uri equals lastBadHtml, in which case empty info is shown at once. An asset uses
            // AssetInfoTask on the opened file, and anything else uses RemoteTrackInfoTask. A null
            // item posts an error toast instead.
            case 3:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNotLastBad(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask.DownloadListener callback = new Radio262676DownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        final TrackInfoCallback callback = new Radio262676TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // The asset path is prefixed with the playlist folder, or with the
                                // default folder when there is no playlist. For example, folder
                                // audio and uri a.mp3 give audio/a.mp3, and an empty folder leaves
                                // the uri alone. If opening fails, the fetch state is cleared and
                                // a runnable is posted to finish the dialog for the item.
                                String basePath = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (basePath != null && !"".equals(basePath)) {
                                    path = basePath + "/" + path;
                                }
                                AssetManager assets = getAssets();
                                AssetFileDescriptor afd = assets.openFd(path);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio262676ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio262676ErrorToast(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground, so the next
     * refreshPlaylistView returns to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a running info fetch and stops the blinker before the superclass tears down, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    private static class AssetErrorRunnable extends NoItemRunnable {

        private final AudioItem item;

        private AssetErrorRunnable(Radio262676 activity, AudioItem item) {
            super(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Radio262676 activity = ref.get();
            if (activity != null) {
                activity.showTrackInfo(item, null);
            }
        }
    }

    private static class NoItemRunnable implements Runnable {

        WeakReference<Radio262676> ref;

        private NoItemRunnable(Radio262676 activity) {
            ref = new WeakReference<Radio262676>(activity);
        }

        @Override
        public void run() {
            Radio262676 activity = ref.get();
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Binds the audio service with its START action, and binds the cache service, unless they are
     * already bound or binding. The three local receivers are registered only when their fields
     * are null, so repeated onStart calls do not register twice. onStop undoes each step and nulls
     * the fields, which lets this method redo them. The seek bar is looked up again because onStop
     * cleared it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        // Register the playlist manager service receiver...
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262676.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache pass, unbinds both services and unregisters the receivers, nulling each field so
     * onStart can start afresh. The cached title and seek bar views are dropped and the refresh
     * progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Radio262676_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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
        // Unregister the playlist manager service receiver...
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Brings the cache's record of each playlist row into line with the files on disk and with
     * what the service is doing, off the main thread. The activity field must be set before
     * execute. onPostExecute redraws the rows when something changed and the task was not
     * cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {

        Radio262676 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cache = activity.audioCacheService;
            if (currentPlaylist != null && cache != null) {
                // Queued downloads are resubmitted only while NetworkState reports a connection.
                boolean connected = NetworkState.isConnected();
                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(
                            service.getPlaylist());
                    // isCurrent matters only when the service plays this list. Otherwise the
                    // STOPPED test passes for every row, and the final state update requires
                    // isPlayingPlaylist.
                    AudioItem current = isPlayingPlaylist ?
                            service.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (cache.isCached(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A kept item stays kept only while its file exists.
                                if (cacheItem.cached) {
                                    boolean ok = activity.cachedFileExists(cache, cacheItem.fileName);
                                    if (!ok) {
                                        cache.setCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded item that is not kept becomes kept with its file
                                    // present. Otherwise it falls back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean ok = activity.cachedFileExists(cache, cacheItem.fileName);
                                        if (ok) {
                                            cache.setCached(uri, true);
                                        } else {
                                            cache.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED row is requeued when online, if it is downloadable and
                                // not a live stream. A PLAYING or STREAMING row that is not the
                                // service's current track is marked STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isCurrent)) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused. A stopped service
                            // leaves the row's state as it is.
                            if (isPlayingPlaylist && isCurrent) {
                                AudioCacheService cacheService = cache;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and playback states
                    // are left untouched.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.isCached(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean ok = activity.cachedFileExists(cache, cacheItem.fileName);
                                    if (!ok) {
                                        cache.setCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean ok = activity.cachedFileExists(cache, cacheItem.fileName);
                                        if (ok) {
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
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService =
                            activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Ignores null or empty messages and reuses statusToast, creating it on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Records type and index, then asks the user to open the system write-settings screen. OK
     * starts that screen with request code 50, which onActivityResult handles. Cancel, any other
     * button and dismissing the dialog clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int buttonId = which;
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Build.VERSION_CODES.M there is no write-settings grant to check, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step of a ringtone request. Without storage permission, the request goes out with the
     * type (1 to 3) as its code, directly or after a rationale dialog, and
     * onRequestPermissionsResult continues with pendingItemIndex. With permission, the type is
     * mapped to its RingtoneManager constant, setAsRingtone runs and the pending values are
     * cleared; an unknown type does nothing.
     */
    private void saveToStorageWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio262676.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 are the ringtone types used as request codes. An empty grantResults, as when
     * the request is interrupted, counts as denied. The pending values are cleared on every path,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request 50 returns from the write-settings screen. The outcome comes from canWriteSettings,
     * not from resultCode. When access now exists and a request is pending, the storage permission
     * step resumes with the saved type and index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveToStorageWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share listener, which tells them apart by its which argument; cancelListener
     * covers a dismissal without a button.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasCellular = false;
        if (telephonyManager == null) {
            hasCellular = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellular;
    }
}
