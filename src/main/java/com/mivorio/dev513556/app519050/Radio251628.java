/*
 * Runs a radio-station list screen. It builds or loads a playlist of stations, shows it in a
 * RecyclerView, hands playback to a bound AudioService, and keeps per-item download records in a
 * bound AudioCacheService. onStart binds both services and registers three local broadcast
 * receivers. onStop saves an expandable playlist unless a save is already running, then unbinds
 * the services and unregisters the receivers. Playlists arrive from the resource arrays or from
 * Radio251628_PlaylistManager broadcasts and flow into the adapter through refreshList and into
 * the service through syncServicePlaylist or setPlaylist. Service broadcasts change the title,
 * clock, seek bar and play/pause buttons only while the service holds a playlist that
 * isSamePlaylist with this one.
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

public class Radio251628 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable passes it
     * this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last swatch colour other than -1 that onToolbarSwatchReady received. That colour
     * becomes the background of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTitleText. It survives recreation under the "StatusText" key. The
     * Stopped and now-playing branches of AudioServiceReceiver compare it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the service after a disconnect or an onStop unbind. Nearly every use checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindPending is set just before bindService in onStart, so a second onStart before the
     * connection arrives does not bind twice. onStop unbinds when either flag is set and resets
     * both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task starts on every cache service connection and onStop cancels it, so the field
     * tracks at most one reconciliation pass.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog. onCreateDialog(2) inflates it once. onPrepareDialog
     * reuses it to fill the rows, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * scroll view and onCreate restores it. onPrepareDialog reapplies it after layout, and showing
     * new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of the info dialog. fillTrackInfo sets them. onPrepareDialog
     * shows each non-empty one with its heading and divider and hides the empty or null ones. The
     * saved instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value is saved as "GettingTrackInfo", which
     * makes onCreate treat the info as pending. onPrepareDialog(3) reads it to choose and start a
     * fetch task.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch task now running. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewShoutcastUrl compares against this value. A live stream whose uri equals it gets empty
     * stream info at once instead of a new StreamInfoTask. Because the field is volatile, a write
     * made on another thread is visible to the UI thread without locking. It is saved and restored
     * with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through Radio251628_PlaylistManager: it is loaded, expanded, saved on stop and gets a
     * refresh menu item. When false, onCreate builds it straight from the resource arrays.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, whichever of refreshList or onServiceConnected first finds both the playlist and
     * the service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu exists or when the refresh action is
     * removed. startRefreshing and stopRefreshing expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh request made while refreshItem was still null. onCreateOptionsMenu
     * replays it once the item exists, and the flag is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. The dialog's OK button and its cancel
     * both clear it. It is saved with the instance state, and while it is set onCreate loads the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own object when
     * both describe the same playlist. From then on, changes the service makes to that shared
     * object are seen here too.
     */
    private Playlist playlist;
    private TrackInfoHolder cacheProgressTracker;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate picks StationNames' default index. The share actions use that
     * station's name when no track text can be built.
     */
    int stationIndex = -1;
    /**
     * pendingSoundRequest holds 1 for a ringtone, 2 for a notification sound and 3 for an alarm,
     * matching the switch in setSoundWithPermission. Together with pendingTrackIndex it carries a
     * request across the permission dialogs and the write-settings screen. Both are -1 when
     * nothing is pending, and both are reset after every outcome.
     */
    private int pendingSoundRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * onStart overwrites this from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only, kept until applyControlColor replaces them from the toolbar theme or
     * from the colour that onToolbarSwatchReady passes.
     */
    private int controlColor = -536870913;
    private int controlHighlightColor = -536870913;
    /**
     * bindPending is set before each bindService call, so onStart skips a second bind while one is
     * in flight. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * With these defaults the context menu offers only track info and share. Each sound entry
     * appears only when its flag is true, and the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Flipped on every blinker tick, so successive ticks alternate the elapsed time between hidden
     * and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built it. The
     * track info path posts its dialog calls through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is read only on a fresh
     * start, so recreation does not replay it. refreshList or onServiceConnected consumes it once
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef. The steps below check
            // audioService for null before calling into it.
            Radio251628.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio251628.this.serviceBound = true;
            initSeekBar();
            Radio251628.this.updatePlaybackState();
            // A service paused on this playlist starts the elapsed time blinking, the same cue the
            // Paused broadcast gives.
            if (Radio251628.this.audioService != null && Radio251628.this.isPlayingThisPlaylist()
                    && Radio251628.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio251628.this.startBlinking();
            }
            if (Radio251628.this.playlist != null && Radio251628.this.audioService != null) {
                Playlist servicePlaylist = Radio251628.this.audioService.getPlaylist();
                // Three cases follow. If the service holds this same playlist, this screen adopts
                // the service's object and points the adapter at it. If the service holds nothing
                // or an empty list, it is given this playlist. If it holds a different playlist,
                // nothing is handed over, so playback of the other list continues untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio251628.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio251628.this.playlist = servicePlaylist;
                        Radio251628.this.audioService.playerType = 3;
                        // updateCacheStatus returns false, so setAutoPlay receives false.
                        Radio251628.this.audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio251628.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio251628.this.audioService.setPlaylist(Radio251628.this.playlist);
                    Radio251628.this.audioService.playerType = 3;
                    Radio251628.this.audioService.setAutoPlay(updateCacheStatus());
                }
                updateCacheStatus();
                // A launch request for a given track wins over autoPlayPending. Both are cleared,
                // so the request plays only once even if refreshList runs later.
                if (Radio251628.this.autoPlayTrack >= 0) {
                    Radio251628.this.playTrack(Radio251628.this.autoPlayTrack);
                    Radio251628.this.autoPlayTrack = -1;
                    Radio251628.this.autoPlayPending = false;
                    return;
                }
                if (Radio251628.this.autoPlayPending) {
                    Radio251628.this.playTrack(0);
                    Radio251628.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            Radio251628.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio251628.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio251628.this.cacheServiceBound = true;
            // The shared audio_cache.dat is selected first, and then mergeCache is given this
            // screen's own cache file. Only after both does CacheSyncTask check the records
            // against the files on disk.
            Radio251628.this.cacheService.switchCache("audio_cache.dat");
            Radio251628.this.cacheService.mergeCache("Radio251628_cache.dat");
            updateCacheStatus();
            Radio251628.this.cacheSyncTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            Radio251628.this.cacheSyncTask.activity = Radio251628.this;
            Radio251628.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself stays set until onStop unbinds. Only the bound flag and the
            // progress tracker are cleared here.
            Radio251628.this.cacheServiceBound = false;
            Radio251628.this.cacheProgressTracker = null;
            updateCacheStatus();
        }
    };
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? Radio251628.this.audioService : null;
        }
    };
    // Toggles the elapsed time visibility while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // With blinkVisible false the tick hides the time and flips the flag, so the next tick
            // shows it again. This continues until stopBlinking forces the time visible.
            if (Radio251628.this.timeView != null) {
                Radio251628.this.timeView.setVisibility(Radio251628.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio251628.this.blinkVisible = !Radio251628.this.blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once a second while playing. It reschedules itself only while isPlaying is
            // true, so a pause or stop ends the loop and updatePlaybackState must post it again.
            if (Radio251628.this.audioService != null) {
                if (Radio251628.this.seekBar != null) {
                    int position = Radio251628.this.audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the clock shows 0:00 rather
                    // than a formatted value.
                    if (position != -1) {
                        Radio251628.this.seekBar.setProgress(position);
                        Radio251628.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio251628.this.seekBar.setProgress(position);
                        Radio251628.this.setTimeText("0:00");
                    }
                    if (Radio251628.this.audioService.isPlaying()) {
                        Radio251628.this.seekBar.postDelayed(Radio251628.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the clock is updated, and the next tick is posted on the
                // time view instead.
                initSeekBar();
                int position = Radio251628.this.audioService.getPosition();
                if (position != -1) {
                    Radio251628.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio251628.this.setTimeText("0:00");
                }
                if (Radio251628.this.audioService.isPlaying()) {
                    Radio251628.this.timeView.postDelayed(Radio251628.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text for sharing one item. For example, title "Song" with artist "A", album "B"
     * and year "1999" gives "Song (A, B, 1999)". Album and year only give "Song (B, 1999)", year
     * only gives "Song (1999)", and no details give "Song". A remote item gets a space and its uri
     * appended. Non-empty text is wrapped in the listening_to string, and an empty result comes
     * back as "".
     */
    private String buildShareText(AudioItem item) {
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Only remote items carry their uri in the shared text; local ones share the title
                // alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item with no title falls back to its uri. With neither, the text stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Callers treat "" as having no text and fall back to the station name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Carries out a sound request once write-settings access is settled. Without storage
     * permission it either explains first or asks at once. With the permission, setSound runs
     * directly and the pending values are cleared.
     */
    private void setSoundWithPermission(int soundRequest, int trackIndex) {
        this.pendingSoundRequest = soundRequest;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when Android reports that a rationale should be
            // shown; otherwise the system permission prompt appears straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button clears the pending request and the positive button
                        // asks for the permission. Any other value also clears.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio251628.this.pendingSoundRequest = -1;
                                Radio251628.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundRequest serves as the request code, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to the
                                // matching sound type.
                                ActivityCompat.requestPermissions(Radio251628.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio251628.this.pendingSoundRequest);
                                return;
                            default:
                                Radio251628.this.pendingSoundRequest = -1;
                                Radio251628.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio251628.this.pendingSoundRequest = -1;
                        Radio251628.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The sound request number is also the permission request code. For example, 2 comes
            // back to case 2 and sets a notification sound.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundRequest);
            return;
        }
        // With the permission already granted, the request number maps to a RingtoneManager type;
        // any other number does nothing.
        switch (soundRequest) {
            case 1:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingSoundRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Radio251628_PlaylistManager to load Radio251628_playlist.json with the given max age.
     * Callers pass 86,400,000 ms (24 hours), or 0 while track info is being restored. The outcome
     * comes back by broadcast: PLAYLIST_LOADED installs the list and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.action.LOAD", null,
                this, Radio251628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251628_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when fetched info is ready. The task and item are cleared at once, so a state save or
     * a dialog cancel no longer sees a running fetch. The dialog work is posted to the handler,
     * where progress dialog 3 is removed, the fields are filled, the scroll is reset and info
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio251628.this.removeDialog(3);
                    Radio251628.this.fillTrackInfo(item, info);
                    Radio251628.this.trackInfoScrollY = 0;
                    Radio251628.this.showingTrackInfo = true;
                    Radio251628.this.showDialog(2);
                    Radio251628.this.isNewShoutcastUrl(item.uri);
                }
            });
        }
    }

    // The steps of showing a file's tags, called by Radio251628TrackInfoCallback and Radio251628ShowTrackInfoTask.
    void dismissProgress() {
        // With the task cleared, cancelling the progress dialog and onDestroy have nothing left to
        // cancel.
        this.trackInfoTask = null;
    }

    void resetTrackInfoState() {
        // Clearing the item keeps onSaveInstanceState from saving it, so a recreated screen does
        // not restart the fetch.
        this.trackInfoItem = null;
    }

    void updateTrackInfoView() {
        // The next info dialog then opens scrolled to the top.
        this.trackInfoScrollY = 0;
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be separate
     * objects. It then stores the mode's name under PLAYLIST_MODE, which getPlaylistMode reads
     * first. A null or empty message changes the mode silently, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the change before returning, unlike apply.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat counterpart of setShuffleMode. The service is told through setRepeatMode, the local
     * playlist field is set, and the name is stored under REPEAT_MODE for getDefaultRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With real stream info, the title gains the current song after a blank line: item "Station A"
     * with song "Tune" gives "Station A", two line separators, then "Tune". An empty song title
     * leaves the item title alone. The shoutcast text has five lines: online or offline, current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are always emptied,
     * so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // info is compared by identity with StreamInfo.empty(), the value passed when no stream
        // data was fetched.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value.
     * cancelListener covers the dialog being cancelled without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and the service holds this playlist. Otherwise play is
     * shown.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        // The buttons are looked up lazily because they belong to the controls inflated from the
        // ViewStub.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean updateDuration() {
        return false;
    }

    /**
     * Returns false for a null service or a null or empty file name. Otherwise the file at the
     * service's cache path must exist.
     */
    private boolean cacheFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Any non-null url other than lastBad7Html counts as new. While lastBad7Html is null, every
     * non-null url does.
     */
    private boolean isNewShoutcastUrl(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * Used when write-settings access is missing. A positive answer opens the system
     * write-settings screen for this package with request code 50. onActivityResult then re-checks
     * access and resumes through setSoundWithPermission, which may still ask for storage
     * permission.
     */
    private void requestWriteSettings(int soundRequest, int trackIndex) {
        this.pendingSoundRequest = soundRequest;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio251628.this.pendingSoundRequest = -1;
                        Radio251628.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        Radio251628.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio251628.this.pendingSoundRequest = -1;
                        Radio251628.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio251628.this.pendingSoundRequest = -1;
                Radio251628.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's position. If the
     * service has no playlist, the new one is simply set. If the service's list does not match the
     * current field and also describes a different playlist altogether, the method returns and the
     * service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. If it is -1 or points elsewhere, the current item is looked up
                    // in the new list, first as an item and then by uri. For example, an item now
                    // at position 2 gives index 2, and an item found by neither lookup gives -1,
                    // which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the new list reports the same Playing, Paused
                // or Stopped state as the list it replaces.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text. Later calls only change its text and show it again.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean initSeekBar() {
        return true;
    }

    /**
     * A value of -1 means the colour comes from the toolbar theme's text colour; if that theme
     * attribute is absent, the previous controlColor stays. The highlight starts equal to
     * controlColor and becomes the theme's accent when the theme exists. Only controlColor is
     * applied here: SRC_IN tints play, pause and stop, and the title and clock use it as their
     * text colour.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.controlHighlightColor = this.controlColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.controlHighlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index with
     * an item, not a live stream, and telephony when a ringtone is wanted. Each failure shows a
     * long toast and stops. On success SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // A ringtone is refused on devices without a phone radio.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTimeText(String timeText) {
        // Looked up lazily. onStop keeps timeView but clears titleView and seekBar.
        if (this.timeView == null) {
            this.timeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(timeText);
        }
    }

    private static boolean showNowPlaying() {
        return true;
    }

    /**
     * The local index is set before the playlist goes to the service, so the service starts at
     * that track. Playback needs both an adapter item at the index and a non-null service;
     * otherwise only the local index moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next updatePlaybackState fetch the now-playing text
            // again, since it sets the title only when titleView is null.
            this.titleView = null;
            // If not yet bound, binding with the same intent lets onServiceConnected run
            // updatePlaybackState once the connection arrives.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    private void setTitleText(String text) {
        // Stored so onSaveInstanceState can restore the title after recreation.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
        // constant. A missing key gives OFF.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Accepts the three RingtoneManager types only. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event"; the calls shown discard the result.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays through the manager service. A descriptor with
     * the playlist name, automatic source, saved shuffle mode, repeat OFF and this class as owner
     * becomes the manager's current playlist. Only then is the EXPAND intent sent with the four
     * array ids and the file name. SAVE_AFTER_EXPANDING asks for the result to be written. The
     * refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio251628_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio251628/radio_playlist_47";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio251628_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251628_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251628_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251628_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251628_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251628_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use; otherwise it points the existing adapter at the current
     * playlist. It then restores the saved scroll. When both a playlist and a service are present,
     * it also handles pending auto play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio251628));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. Ongoing playback, or a pause on this same playlist, is left alone.
                // autoPlayTrack is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when both the playlist and the service are present. If refreshList runs
            // before the connection, the pending flag waits for the service.
            this.autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, unlike getPreferences, which restoreListPosition uses.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved name wins, and Enum.valueOf throws if it is not a constant. Without one, the local
     * playlist's mode is used, then the service's, then SEQUENTIAL. A local playlist whose mode is
     * null makes this method return null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index that saveListPosition stored, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION, returned for instance when no row is completely visible, is stored as
            // 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The player state name and the current index are stored alongside the
                        // scroll index.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The time view is forced visible, so stopping mid-blink does not leave it hidden.
        if (this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The check behind nearly all UI updates. It is true only when the service exists, this screen
     * has a playlist, and the service's playlist isSamePlaylist with it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings access is checked at runtime only from API 23 (M); earlier versions
        // always count as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        // Sets both the seek bar and the clock to zero, looking the seek bar up again if onStop
        // dropped it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED, the only state accepted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request is kept
     * in startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenActionReady = pending;
    }

    private void stopRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Clearing the flag also drops a request that onCreateOptionsMenu has not yet replayed.
        this.startProgressWhenActionReady = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Does nothing unless the service holds this playlist. With a current track, the title is
     * refreshed only when titleView is null and the clock shows the position. While playing, the
     * one-second poll is restarted; without a track the clock shows 0:00. The buttons follow
     * isPlaying.
     */
    private void updatePlaybackState() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeView != null) {
                    // Removing any queued poll first keeps two update loops from running at once.
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist is set to this one before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.action.SAVE", null,
                this, Radio251628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251628_playlist.json");
        Radio251628_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio251628");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id is the action, both read back
        // by onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Info
        // appears only for a non-null item, and nothing is added for an invalid index.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem selectedItem = this.playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251628_activity_title);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettings uses. With access granted and both
        // pending values set, setSoundWithPermission continues the request. If access is still
        // missing, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingSoundRequest != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingSoundRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // super runs for every request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play gives the service this playlist and starts it at the local current index, or at
            // 0 with no playlist. Pause and stop only send intents. When audioService is null,
            // these three buttons do nothing.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio251628");
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next drive the service only when it holds this playlist. Otherwise
                // they move the local current index and redraw the list without playing anything.
                if (viewId == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (viewId == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (viewId == R.id.indicator_shuffle) {
                    // Shuffle toggles against the mode getPlaylistMode reports, so the stored
                    // preference decides the direction.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (viewId == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist
                    // or mode counts as OFF, so with no playlist a tap turns ONE_TRACK on.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu; -1 goes to super.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Group 6, in the else branch below, stores the item and shows progress dialog 3,
            // whose onPrepareDialog starts the fetch.
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean cacheCleared = false;
                selection: switch (groupId) {
                    case 1:
                        // Groups 1 to 3 first need write-settings access. With access, the request
                        // moves on to the storage permission step; without it, the write-settings
                        // screen is offered.
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, index);
                                break;
                            }
                            requestWriteSettings(1, index);
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, index);
                                break;
                            }
                            requestWriteSettings(2, index);
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, index);
                                break;
                            }
                            requestWriteSettings(3, index);
                        }
                        break;
                    case 4:
                        if (this.shareTrackEnabled) {
                            int errorId;
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(index);
                                if (selectedItem != null) {
                                    // An item that yields no share text is shared as listening to
                                    // the station name.
                                    String message = buildShareText(selectedItem);
                                    String shareText = message.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, this.stationIndex))
                                            : message;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    errorId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorId = R.string.error_no_playlist;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Groups 11 to 19 act on downloads and playback. Breaking out of playStarted
                    // logs a play event, and breaking out of cacheRequest sends cacheIntent. The
                    // unlabelled breaks after startService leave the outer switch, so those paths
                    // log nothing.
                    default:
                        {
                            playStarted: {
                                Intent cacheIntent;
                                cacheRequest: {
                                    Intent serviceIntent;
                                    switch (groupId) {
                                        // Download, then play. A PendingIntent that plays this
                                        // index on AudioService goes to the cache service's
                                        // download method. If the cache service is unbound, it is
                                        // sent inside a DOWNLOAD intent instead. Only
                                        // downloadable, non-live items qualify.
                                        case 11:
                                            if (this.playlist != null) {
                                                AudioItem selectedItem = this.playlist.getItem(index);
                                                if (selectedItem != null && selectedItem.isDownloadable()
                                                        && !selectedItem.type.isLiveStream()) {
                                                    // Each PendingIntent gets its own code from
                                                    // RequestCodes.next(), so the system does not treat
                                                    // two of them with equal intents as the same
                                                    // PendingIntent.
                                                    int requestCode = RequestCodes.next();
                                                    Playlist currentPlaylist = this.playlist;
                                                    String title = selectedItem.title;
                                                    Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                                            null, this, AudioService.class);
                                                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                                            index);
                                                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                                                            3);
                                                    if (currentPlaylist != null) {
                                                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                                                currentPlaylist.id);
                                                    }
                                                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                                            Radio251628_PlaylistManager.getActionPrefix());
                                                    if (title != null && !title.isEmpty()) {
                                                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE",
                                                                title);
                                                    }
                                                    // The play intent also carries a PendingIntent that
                                                    // reloads Radio251628_playlist.json through the
                                                    // manager.
                                                    Intent loadIntent = Radio251628_PlaylistManager.createLoadIntent(this,
                                                            "Radio251628_playlist.json");
                                                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                                    PendingIntent pendingPlay = PendingIntent.getService(this, requestCode,
                                                            playIntent, 0);
                                                    // A null PendingIntent ends with a toast saying the
                                                    // audio service could not be started.
                                                    if (pendingPlay != null) {
                                                        if (this.cacheService != null) {
                                                            this.cacheService.download(selectedItem.uri, false, true,
                                                                    pendingPlay);
                                                            break playStarted;
                                                        }
                                                        Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                                                selectedItem.uri);
                                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY",
                                                                true);
                                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                                                pendingPlay);
                                                        startService(downloadIntent);
                                                        break playStarted;
                                                    }
                                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            }
                                            break selection;
                                        // Queues a download. This goes directly to the cache
                                        // service when it is bound, or as a DOWNLOAD intent with
                                        // AUTOPLAY false.
                                        case 12:
                                            if (this.playlist != null) {
                                                AudioItem selectedItem = this.playlist.getItem(index);
                                                if (selectedItem != null && selectedItem.isDownloadable()
                                                        && !selectedItem.type.isLiveStream()) {
                                                    if (this.cacheService == null) {
                                                        cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                                                selectedItem.uri);
                                                        cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY",
                                                                false);
                                                        break cacheRequest;
                                                    }
                                                    this.cacheService.queueDownload(selectedItem.uri);
                                                }
                                            }
                                            break selection;
                                        // Cancelling needs the bound cache service; without it
                                        // nothing happens.
                                        case 13:
                                            if (this.playlist != null && this.cacheService != null) {
                                                AudioItem selectedItem = this.playlist.getItem(index);
                                                if (selectedItem != null) {
                                                    this.cacheService.cancelDownload(selectedItem.uri);
                                                }
                                            }
                                            break selection;
                                        case 14:
                                        case 15:
                                            playTrack(index);
                                            break playStarted;
                                        // Pause and stop act only when the service holds this
                                        // playlist and the index is its current track. The intent
                                        // built here is sent after the inner switch.
                                        case 16:
                                            if (this.audioService != null && this.playlist != null
                                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                                    && this.playlist.isCurrentIndex(index)) {
                                                this.audioService.playerType = 3;
                                                this.audioService.setAutoPlay(false);
                                                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                                        this.audioService.getClass());
                                                break;
                                            }
                                            break selection;
                                        case 17:
                                            if (this.audioService != null && this.playlist != null
                                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                                    && this.playlist.isCurrentIndex(index)) {
                                                this.audioService.playerType = 3;
                                                this.audioService.setAutoPlay(false);
                                                serviceIntent = new Intent(this.audioService.getStopAction(), null, this,
                                                        this.audioService.getClass());
                                                break;
                                            }
                                            break selection;
                                        // Resets progress. For the current track of this playlist,
                                        // playback stops first. The cache progress for the item's
                                        // uri is then set to 0 if the cache service is bound, and
                                        // any change redraws the list.
                                        case 18:
                                            if (this.audioService != null && this.playlist != null) {
                                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                                        && this.playlist.isCurrentIndex(index)) {
                                                    this.audioService.playerType = 3;
                                                    this.audioService.setAutoPlay(false);
                                                    this.audioService.stopPlayback();
                                                    if (this.cacheService != null) {
                                                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                                                    }
                                                    cacheCleared = true;
                                                } else if (this.cacheService != null) {
                                                    this.cacheService.setProgress(this.playlist.getUri(index), 0);
                                                    cacheCleared = true;
                                                }
                                                if (cacheCleared) {
                                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                                    if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                            break selection;
                                        // Deletes the cached copy, directly when the cache service
                                        // is bound or by a DELETE intent otherwise.
                                        case 19:
                                            if (this.playlist != null) {
                                                AudioItem selectedItem = this.playlist.getItem(index);
                                                if (selectedItem != null) {
                                                    if (this.cacheService == null) {
                                                        cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                                                selectedItem.uri);
                                                        break cacheRequest;
                                                    }
                                                    this.cacheService.delete(selectedItem.uri);
                                                }
                                            }
                                            break selection;
                                        default:
                                            return super.onContextItemSelected(item);
                                    }
                                    startService(serviceIntent);
                                    break;
                                }
                                startService(cacheIntent);
                                break;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio251628");
                            break;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null) {
                    this.trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            // Every group handled above returns true, even when its checks left nothing to do.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio251628_activity_title);
        // The playback controls come from the radio_controls layout inflated into the
        // music_controls stub. The stub is hidden if inflation returns null.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station index is chosen only while it is still unset.
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the dialog was showing or a fetch item was saved. It makes
        // the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated screen does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading, its result arrives later by broadcast. Otherwise an
        // expandable list is loaded from its saved file, and a fixed list is built from the
        // resource arrays right here.
        if (!Radio251628_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio251628_track_types,
                    R.array.Radio251628_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // Skip the cached copy's age limit while a track info dialog is being restored
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio251628/radio_playlist_47";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio251628_track_files,
                        R.array.Radio251628_track_titles,
                        R.array.Radio251628_track_descriptions,
                        R.array.Radio251628_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // A list built from resources appears at once through refreshList, without a round
                // trip to the manager.
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the saved flags stand; only a fresh start recomputes them. An
            // expansion already running shows the refresh indicator.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio251628_track_types, R.array.Radio251628_track_files);
            }
            if (Radio251628_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE. The rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 makes applyControlColor take the toolbar theme's text colour.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio251628.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio251628.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    // An indeterminate spinner that stays until showTrackInfo removes it.
                    // Cancelling it cancels a running fetch, clears the item and removes the
                    // dialog. The next showDialog(3) then builds a fresh dialog, and
                    // onPrepareDialog starts a new fetch.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Radio251628.this.trackInfoTask != null) {
                                Radio251628.this.trackInfoTask.cancel(true);
                                Radio251628.this.trackInfoTask = null;
                                Radio251628.this.trackInfoItem = null;
                                Radio251628.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to show in the bar with its icon, or removed when sharing is
        // off.
        if (this.shareEnabled) {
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
        // The refresh item is kept only when needRefreshAction is set. A refresh requested before
        // this point is replayed now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the fetch, and AsyncTask then skips onPostExecute for it.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251628");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items are handled only when a playlist exists; without one the item falls
                // through to super.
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
            case R.id.share:
                {
                    String text = "";
                    // Share prefers the service's now-playing text unless it equals the no_track
                    // string, adding the uri for a remote item. Otherwise the local current item's
                    // text is used. Failing both, the station name is shared.
                    if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = buildShareText(this.playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // These return false after changing the mode, so super also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved every time the screen leaves the foreground.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields. For each of artist, album, year, shoutcast
        // and description, the heading, divider and text are shown together when the value is
        // non-empty and hidden together otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio251628.this.trackInfoScrollY);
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
            // Dialog 3 starts a fetch suited to the item. Live streams get stream info, assets get
            // tags read from an asset file descriptor, and everything else gets a remote task by
            // uri. With no item, the dialog is removed through a post, after onPrepareDialog
            // returns.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBad7Html skips the network task and shows
                    // empty stream info straight away.
                    if (isNewShoutcastUrl(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio251628DownloadListener(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback listener = new Radio251628TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The asset path joins the folder and uri with a slash: folder "audio" and
                        // uri "a.mp3" give "audio/a.mp3". An empty or null folder leaves the uri
                        // alone, and without a playlist the default audio folder is used.
                        String folder = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio251628.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio251628.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound request number from setSoundWithPermission. An empty
        // grantResults, as when the request is interrupted, counts as denied. The pending values
        // are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. A manager status of EXPANDED triggers a fresh expansion,
        // and SAVED reloads the file with the 24-hour limit.
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio251628_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is not written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The pending flags stop a second bind while a connection is still on its way. The audio
        // service is bound with its START action and player type 3. BIND_AUTO_CREATE creates
        // either service if it is not running.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheBindPending) {
            this.cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created afresh on each start because onStop unregisters and nulls them.
        // They are registered with LocalBroadcastManager, so they get only broadcasts sent through
        // it within this app process.
        if (this.audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, broadcastFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // If the service is not connected yet, onServiceConnected calls this again once it is.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (this.playlistIsExpandable && !Radio251628_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Each service is unbound when bound or when a bind is still pending, and both flags are
        // reset. audioService keeps its reference until onDestroy.
        if (this.cacheServiceBound || this.cacheBindPending) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindPending = false;
            this.cacheService = null;
        }
        if (this.serviceBound || this.bindPending) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blink and the one-second poll are halted. titleView and seekBar are dropped so they
        // are looked up again after a restart, and the null titleView also lets
        // updatePlaybackState reload the title.
        this.stopBlinking();
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged. The text colour is always
        // applied; a text colour of -1 makes applyControlColor use the theme.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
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

    /**
     * Applies results from Radio251628_PlaylistManager. A loaded or expanded playlist replaces the
     * field, takes the saved repeat and shuffle modes, and is synced to the service and the list.
     * A playlist that failed to load is rebuilt by expansion. An expansion error stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is skipped when it is absent or holds a different non-null playlist.
                // The comparison uses the playlist field before it is replaced below.
                if (Radio251628.this.audioService == null
                        || Radio251628.this.audioService.getPlaylist() != null
                        && !Radio251628.this.audioService.getPlaylist().isSamePlaylist(Radio251628.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio251628.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio251628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio251628.this.playlist = loadedPlaylist;
                    // The modes come from the stored preferences, so the ones in the loaded file
                    // are always replaced by the user's choices.
                    Radio251628.this.playlist.repeatMode = repeatMode;
                    Radio251628.this.playlist.shuffleMode = shuffleMode;
                    Radio251628.this.syncServicePlaylist(Radio251628.this.playlist);
                    Radio251628.this.refreshList();
                    // A loaded playlist is saved back at once with its modes applied. The expanded
                    // branch does not save, since the expansion request asked for a save itself.
                    Radio251628.this.savePlaylist();
                    if (updateService) {
                        Radio251628.this.audioService.setPlaylist(Radio251628.this.playlist);
                        Radio251628.this.audioService.playerType = 3;
                    }
                    // The screen then catches up with the service: controls, clock and, if paused
                    // on this playlist, the blink.
                    updateDuration();
                    initSeekBar();
                    Radio251628.this.updatePlaybackState();
                    if (Radio251628.this.audioService != null && Radio251628.this.isPlayingThisPlaylist()
                            && Radio251628.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio251628.this.startBlinking();
                    }
                    updateCacheStatus();
                }
                return;
            }
            if ("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved copy, expandPlaylist rebuilds the list from resources and
                // waits for PLAYLIST_EXPANDED.
                Radio251628.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio251628.this.audioService == null
                        || Radio251628.this.audioService.getPlaylist() != null
                        && !Radio251628.this.audioService.getPlaylist().isSamePlaylist(Radio251628.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio251628.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio251628_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio251628.this.playlist = expandedPlaylist;
                    Radio251628.this.playlist.repeatMode = repeatMode;
                    Radio251628.this.playlist.shuffleMode = shuffleMode;
                    Radio251628.this.syncServicePlaylist(Radio251628.this.playlist);
                    Radio251628.this.refreshList();
                    if (updateService) {
                        Radio251628.this.audioService.setPlaylist(Radio251628.this.playlist);
                        Radio251628.this.audioService.playerType = 3;
                    }
                    updateCacheStatus();
                }
                // The indicator is stopped even when the manager returned no playlist.
                Radio251628.this.stopRefreshing();
                return;
            }
            if (!"com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Radio251628.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws if the status string is not a constant. Only
                    // ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio251628.this.stopRefreshing();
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
            updateCacheStatus();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio251628.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException if the STATE extra is absent and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    // Stopped zeroes it, shows play and blanks the title unless it is the no_track
                    // text. Playing restarts polling through updatePlaybackState. Paused shows
                    // play and starts the blink.
                    case Preparing:
                        if (Radio251628.this.audioService != null) {
                            Radio251628.this.setTitleText(Radio251628.this.audioService.getNowPlayingText());
                        }
                        Radio251628.this.updateControls(true);
                        Radio251628.this.stopBlinking();
                        if (Radio251628.this.seekBar != null) {
                            Radio251628.this.seekBar.setProgress(0);
                        }
                        Radio251628.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio251628.this.resetProgress();
                        Radio251628.this.updateControls(false);
                        Radio251628.this.stopBlinking();
                        if (Radio251628.this.statusText != null
                                && !Radio251628.this.statusText.equals(Radio251628.this.getString(R.string.no_track))) {
                            Radio251628.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        updateDuration();
                        initSeekBar();
                        Radio251628.this.updatePlaybackState();
                        Radio251628.this.updateControls(true);
                        Radio251628.this.stopBlinking();
                        break;
                    case Paused:
                        Radio251628.this.updateControls(false);
                        Radio251628.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = Radio251628.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio251628.this.seekBar != null) {
                    // Without a SEEK_POSITION extra, the bar and clock move to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    Radio251628.this.seekBar.setProgress(seekPosition);
                    Radio251628.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                initSeekBar();
                int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                Radio251628.this.setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showNowPlaying();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows the no_track string. A real text is replaced by ""
                // while the service is stopped and the title is not already no_track. For example,
                // an update that arrives after stopping leaves the title blank.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio251628.this.audioService != null
                            && Radio251628.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio251628.this.statusText != null
                            && !Radio251628.this.statusText.equals(Radio251628.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio251628.this.getString(R.string.no_track);
                }
                Radio251628.this.setTitleText(nowPlaying);
                return;
            }
            // Only ERROR does anything here; its message, when present, replaces the title.
            // TRACK_CHANGED is received but causes no change.
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio251628.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Checks cache records against the files on disk and against the service's playback, off the
     * UI thread. It returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio251628 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            AudioCacheService cache = activity.cacheService;
            if (playlist != null && cache != null) {
                // Queued downloads are sent to the download queue again only while NetworkState
                // reports a connection.
                boolean autoDownload = NetworkState.isConnected();
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    // An item counts as playing only when the service holds this playlist.
                    // Otherwise AudioItem.empty() is the comparison target, and
                    // playingThisPlaylist blocks the playing branch in any case.
                    AudioItem playingItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so onStop's cancel ends the pass
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A record marked downloaded whose file is gone is marked not
                                // downloaded.
                                if (cacheItem.cached) {
                                    if (!activity.cacheFileExists(cache, cacheItem.fileName)) {
                                        cache.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cache, cacheItem.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state it is
                            // left as it is.
                            if (playingThisPlaylist && isPlayingItem) {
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
                    // Without a service only file consistency is checked, and playback states are
                    // left untouched.
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.cacheFileExists(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cache, cacheItem.fileName)) {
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
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isModified = (Boolean) result;
            // Redraws only when the pass finished, changed something, and the list still exists.
            if (!isCancelled() && isModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
