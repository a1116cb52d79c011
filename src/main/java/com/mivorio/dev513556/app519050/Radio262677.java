/*
 * Shows one station's track list, plays tracks through a bound AudioService and keeps the
 * on-screen controls in step with that service. The list is either built straight from resource
 * arrays in onCreate or, when it is expandable, loaded, expanded and saved as JSON by
 * Radio262677_PlaylistManager; results come back as local broadcasts to PlaylistManagerReceiver.
 * onStart binds the audio and cache services and registers the three receivers, and onStop undoes
 * all of it, so both services are only reachable between those two calls. A long press on a track
 * opens a context menu whose group id picks the action and whose item id carries the track
 * position; it covers system sounds (each behind two permission steps), sharing, downloads and a
 * two-dialog flow for track tags. Once the cache service connects, CacheSyncTask checks the cache
 * entries against the files on disk and against current playback, and the list is redrawn if
 * anything changed.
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

public class Radio262677 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Station index used for the share fallback text; -1 means none chosen yet, and onCreate
     * replaces it with StationNames.getDefaultIndex.
     */
    private int themeIndex = -1;
    private static boolean cacheSyncEnabled = true;
    /**
     * Context menu group ids. onCreateContextMenu puts the track position in each item's id and
     * the action in its group, so onContextItemSelected reads the group to pick the action and the
     * id to pick the track. Groups 11 to 15, 18 and 19 are handled there as literal numbers.
     */
    protected static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    protected static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    protected static final int CONTEXT_MENU_GROUP_SHARE = 4;
    protected static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The "getting" progress dialog
     * starts the fetch and is then replaced by the track info dialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One checker shared by every instance of this activity, used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();
    /**
     * Together with pendingTrackIndex, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track are waiting on a permission dialog or the system settings screen. -1
     * means nothing is pending, and every outcome (grant, refusal, cancel) puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Local broadcasts stay inside this app's process. All three receivers are registered through
     * this manager in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in serviceConnection once binding completes and cleared in onDestroy. Nearly every
     * playback action checks it for null first.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService for the cache, so onStop only unbinds a bind that succeeded.
     */
    private boolean cacheBound;
    private TrackInfoHolder activeCacheTask;
    private CacheSyncTask syncTask;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and the receivers compare it with the no_track string.
     */
    private String statusText;

    /**
     * One toast reused by showToast, so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Starting values for the control tint; applyToolbarColor replaces them from the toolbar theme
     * or from the swatch colour.
     */
    private int colorPrimary = -536870913;
    private int colorSecondary = -536870913;
    private int toolbarSwatchColor;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is true from the bindService
     * call until onStop unbinds. onStart and playTrack check both so they never bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Context menu: ring tone, notification sound, alarm sound
    private boolean ringtoneMenuEnabled = false;
    /**
     * Only share is enabled by default. Each flag controls both whether onCreateContextMenu adds
     * the item and whether onContextItemSelected acts on it.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    // Show "share" as an action bar button
    private boolean shareAsAction = true;

    /**
     * View references found lazily by the setters below. onStop clears trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped by each blinker tick, which alternates the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the asset error path use it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen. It can be swapped for the service's own instance of the same list,
     * or for the one the playlist manager loaded or expanded.
     */
    private Playlist playlist;

    /**
     * Inflated once in onCreateDialog and filled in again by onPrepareDialog on every showDialog.
     */
    private View trackInfoView;
    /**
     * Text for the track info dialog. An empty or null field hides its whole section. All of these
     * are written in onSaveInstanceState and read back in onCreate, so an open dialog comes back
     * after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose tags are being fetched. While it is non-null, the progress dialog's
     * onPrepareDialog starts or restarts a fetch for it, including after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read and written outside the main thread, for example in the fetch
     * listener mentioned in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource list needs expansion by the playlist manager; then the playlist is
     * saved and loaded as Radio262677_playlist.json.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. refreshAnimating records a start that
     * was requested before the item existed, so onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * autoPlayPending asks for track 0 and autoPlayTrack (-1 for none) asks for a given index.
     * Both are used once the service and the playlist are both ready, then reset.
     */
    private boolean autoPlayPending;

    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    private boolean inBackground;

    /**
     * Builds "radio" from "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported as this screen's analytics title.
        return getString(R.string.Radio262677_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return appChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * On connect: stores the service, refreshes the controls and starts blinking if this playlist
     * is paused. It then reconciles playlists. If the service holds a non-empty list that is the
     * same as ours, the activity adopts the service's instance so both share one current index and
     * state. If the service holds none, it is given ours. A different non-empty list is left
     * alone. Any pending autoplay runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef. The null checks below cover the case
            // where get() returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        // Use the service's instance of the same playlist
                        playlist = current;
                        // 3 is the same player type this activity passes everywhere in PLAYER_TYPE
                        // extras; service autoplay is switched off so only explicit requests start
                        // playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // There's no playlist assigned to the service yet, assign ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over the pending request for track
                // 0. Both are reset afterwards so a later reconnect does not replay. Unlike
                // refreshPlaylistView, this path does not check whether the service is already
                // playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it switches to the shared cache file and merges this
     * activity's own cache file into it. A CacheSyncTask then reconciles entries with disk and
     * playback. The task is kept in syncTask so onStop can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio262677_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio262677.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears activeCacheTask; audioCacheService itself is cleared in onStop.
            activeCacheTask = null;
        }
    };

    /**
     * Each tick flips the time label's visibility, so a paused track shows a blinking time.
     * stopBlink stops the timer and forces the label back to VISIBLE.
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
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Hands the listener the service only while the service holds this activity's
            // playlist; otherwise it gets null.
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing. Once playback stops it is not reposted, so updatePlaybackUi
     * has to start it again. A position of -1 is shown as 0:00, and the seek bar clamps -1 to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {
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
                    // With no seek bar, the time label carries the repeating callback instead.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones setSoundAfterPermission passes to
        // requestPermissions. If the storage permission is granted, setting the sound resumes for
        // the remembered track. Refusal, an empty result (for example an interrupted request) and
        // other codes do nothing here, and the pending state is cleared below in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True for a non-null value that differs from lastBadHtml. For example, with lastBadHtml null
     * any non-null uri counts as changed, and a uri equal to lastBadHtml does not.
     */
    private boolean isChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * startSetRingtone refuses, with a toast, unless shared external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for a missing cache service or a null or empty file name; otherwise it checks that the
     * cache path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Both buttons share one listener that branches on which button was pressed. Back or a tap
     * outside goes to cancelListener, so callers can clear pending state on every way out.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Step one for a system sound when WRITE_SETTINGS is not granted. It records the pending
     * request, then the positive button opens this app's page in system settings with request code
     * 50. onActivityResult checks again on return and continues to the storage permission step.
     * Negative and cancel clear the pending state.
     */
    private void requestWriteSettingsThenSet(int requestCode,
            final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS opens the page for the app named in a
                            // package: URI.
                            intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Step two: copying the track needs WRITE_EXTERNAL_STORAGE. If it is missing, the rationale
     * dialog is shown first when Android asks for one; otherwise the request is made at once. The
     * answer arrives in onRequestPermissionsResult under the same code. With the permission
     * already held, the sound is set here and the pending state is cleared.
     */
    private void setSoundAfterPermission(int requestCode,
            final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the field rather than the parameter; it still holds
                                    // requestCode because nothing clears it before this button is
                                    // pressed.
                                    ActivityCompat.requestPermissions(Radio262677.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1 to 3 start nothing and simply clear the pending state.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), WRITE_SETTINGS is granted at install time, so it is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Looks the label up on first use and does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored before the view check so the text can be saved and restored even when no title
        // view exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Needs the time label as well as the timer, because the label is forced back to visible;
        // a tick may have left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar back to 0 and the label to 0:00, as done when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks Radio262677_PlaylistManager to expand the resource tracks. A playlist with this
     * activity's name, modes and owner is handed over through the manager's static holder, and the
     * intent carries the four resource array ids and the JSON file name; SAVE_AFTER_EXPANDING is
     * set to true. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio262677_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio262677/radio_playlist_16";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        // Set through the static holder before startService, since the playlist itself is not
        // placed in the intent.
        Radio262677_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio262677_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio262677_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio262677_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio262677_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Radio262677_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending autoplay starts only if the service is stopped, or paused
     * on a different list, so music already playing is not cut off. For example, with
     * autoPlayTrack 2 and the service playing another list, nothing starts and the request is
     * still consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio262677));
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
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A private preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only when
     * trackTitleView is null; playTrack clears it to force a rewrite. Before the progress updater
     * is queued again, any queued copy is removed so only one 1-second chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Sets the mode on the visible playlist and on the service's playlist (these may be the same
     * object), then stores it with a synchronous commit. The menu passes a null message, so no
     * toast appears; the indicator button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the currently visible playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Set the service's playlist and persist to preferences
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, and the visible playlist gets it directly.
        // It is then stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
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
     * Order of sources: the stored preference, then the visible playlist, then the service, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
     * constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Reads "listIndex" from this activity's private preferences, default 0, and scrolls the list
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row. RecyclerView.NO_POSITION (-1), given when no row is
     * fully visible, is stored as 0. The playback state and current index are written alongside.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only if it holds this playlist. One of play and pause is shown
        // and the other is GONE.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist, including when it is paused or
        // stopped.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available. PHONE_TYPE_NONE means the device
        // has no voice radio, so a ringtone cannot apply.
        boolean phoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneService;
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }
    }

    /**
     * Checks run in order: storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and for a ringtone the device has phone service. Each failure shows a
     * toast and stops. On success the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        // The index is set on the playlist first, so the service gets the list already pointing at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // If the adapter or the service is missing, nothing is sent, although the playlist index
        // has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updatePlaybackUi, here or after binding, looks the view up again and
            // writes the new title.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshAnimating and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMilliseconds. onCreate
     * and onRestart pass 86400000 ms, which is 24 hours; onCreate passes 0 instead while the track
     * info dialog is involved. A PLAYLIST_NOT_LOADED answer falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.action.LOAD",
                null, this, Radio262677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262677_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager's static holder before sending SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.action.SAVE",
                null, this, Radio262677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262677_playlist.json");
        Radio262677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyToolbarColor(int primaryColor) {
        // -1 means no color given; use the toolbar theme's color if there is one
        if (primaryColor == -1) {
            // With no theme and no colour given, colorPrimary keeps its previous value.
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio262677.this, toolbarThemeId));
                this.colorPrimary = primaryColor;
            }
        } else {
            this.colorPrimary = primaryColor;
        }

        // The secondary colour starts as the primary and becomes the toolbar theme's accent when a
        // theme exists.
        colorSecondary = colorPrimary;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            colorSecondary = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio262677.this, toolbarThemeId), colorPrimary);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon colour with the tint while keeping the icon's own alpha.
            playButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(colorPrimary);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(colorPrimary);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores null or empty text; otherwise it reuses the single toast so rapid toggles do not
     * stack up.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // The steps of showing a file's tags, called by TrackInfoLoadedCallback and
    // EmptyTrackInfoRunnable.
    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
        pendingTrackInfoItem = null;
    }

    /**
     * May be called from fetch callbacks off the main thread, so the dialog work is posted to
     * handler. The task and pending item are cleared first, so a later cancel or state save sees
     * the fetch as finished. Artist, album and year are blanked, which hides those sections.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Internet radio
                    String shoutcast;
                    // Compared by reference with StreamInfo.empty(), which error paths pass to
                    // mean no stream data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item "Jazz" with song "Blue" gives "Jazz", two line separators,
                        // then "Blue". An empty song title leaves just "Jazz".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online. Listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        shoutcast = getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isChangedHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio262677");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        // Set by the paths that start playback (groups 11, 14 and 15) so one analytics event is
        // logged at the end.
        boolean trackStarted = false;

        switch (item.getGroupId()) {
            // All three sound groups check WRITE_SETTINGS first, since changing a system sound
            // needs it, and then the storage permission inside setSoundAfterPermission.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(1,
                            trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1,
                            trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(2,
                            trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2,
                            trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(3,
                            trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3,
                            trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // describeNowPlaying returns an empty string for an item with neither
                            // title nor URI; the share text then falls back to the station name.
                            String body = describeNowPlaying(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        StationNames.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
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
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog, which runs when the progress
                        // dialog is shown.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download, then play. A play intent naming the track, the player type, the playlist
            // id, the manager prefix and a pending load intent is wrapped in a PendingIntent that
            // the download is given. Each PendingIntent gets a fresh request code from
            // RequestCodes.next(), because PendingIntents that differ only in extras would
            // otherwise be treated as one.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingIntentCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio262677_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio262677_PlaylistManager.createLoadIntent(
                                this, "Radio262677_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, pendingIntentCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly; without it the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY",
                                    true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            trackStarted = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the bound cache queues it; otherwise a DOWNLOAD intent with AUTOPLAY
            // false is sent.
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                trackStarted = true;
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only when the chosen track is the current track of this
                // playlist inside the service.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Resets the stored progress of the chosen track to 0. If it is the current track,
                // playback stops first. Cache progress is only changed while the cache service is
                // bound. The list is redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                    audioItem.uri);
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
        if (trackStarted) {
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio262677");
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Views without a matching id are ignored.
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service, even if it held another one,
                        // and starts the current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int trackIndex = playlist != null ?
                                playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                trackIndex);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                                3);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio262677");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, it moves and plays. Otherwise only the
                    // local playlist's current index moves and the list is redrawn, and no
                    // playback starts.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Handle the case where something else is playing.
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
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Handle the case where something else is playing.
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
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode, so the stored preference decides the next
                    // state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; a missing playlist or
                    // mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons and seek bar are looked
        // up, and the list is set up before any playlist is shown. Pending manager results arrive
        // only after onStart registers the receiver.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio262677_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id declared in radio_controls
            // rather than taking a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            // inflate() returns the inflated view; if it returns null the stub is hidden.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoActive;
        // Keys must match onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as an active info dialog, since the progress dialog
            // will start the fetch again.
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will bring the playlist.
        if (!Radio262677_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio262677_track_types,
                    R.array.Radio262677_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while an info dialog is shown or pending; otherwise the
                // file may be up to 24 hours old.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio262677/radio_playlist_16";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio262677_track_files,
                        R.array.Radio262677_track_titles,
                        R.array.Radio262677_track_descriptions,
                        R.array.Radio262677_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags were already restored from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio262677_track_types, R.array.Radio262677_track_files);
            }
            if (Radio262677_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. The result code says nothing
        // about the grant, so canWriteSettings is checked again and the pending request continues
        // only if both values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared so the dialog is not restored after the next
                                // configuration change.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch (cancel(true) may interrupt it) and
                        // clears the pending item so it is not restarted after recreation.
                        // removeDialog discards the instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                break;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Contents are filled only while the dialog is meant to be showing.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView view = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (view != null) {
                            // A null or empty title shows the track_has_no_title string.
                            view.setText(trackInfoTitle != null
                                    && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        // Each section has a heading, a divider line and a text view. All three
                        // are shown when the text is non-empty and set GONE otherwise. The same
                        // pattern repeats for album, year, shoutcast and description.
                        View headingView;
                        View lineView;
                        TextView textView;
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // Posted so the scroll runs after layout has measured the new
                                    // text; trackInfoScrollY is the saved offset, or 0 for a fresh
                                    // dialog.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams fetch stream info through StreamInfoTask unless isChangedHtml
                // rejects the uri, in which case the dialog opens at once with empty stream data.
                // Other items read tags from an asset file descriptor or from the remote URI.
                // Every fetch is stored in trackInfoTask so cancel and onDestroy can stop it.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isChangedHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // A failed fetch keeps the page in lastBadHtml (StreamInfoListener).
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor fd = null;
                                String assetFile = item.uri;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A
                                // null or empty folder opens the uri as it is.
                                String assetFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFile = assetFolder + "/" + assetFile;
                                }
                                fd = getAssets().openFd(assetFile);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without a fetch, the
                    // dialog opens with the held title, or an empty one.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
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

    /**
     * Example: title "Song", artist "A" and orchestra "O" give "Song (A, O)". A remote item also
     * gets a space and its URI appended. With no title, the URI alone is used. A non-empty result
     * is wrapped in the listening_to string; otherwise an empty string is returned.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String prompt = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String conductor = audioItem.album;
                String orchestra = audioItem.year;
                boolean hasArtist;
                hasArtist = artist != null && artist.length() > 0;
                boolean hasConductor;
                hasConductor = conductor != null && conductor.length() > 0;
                boolean hasOrchestra;
                hasOrchestra = orchestra != null && orchestra.length() > 0;
                if (hasArtist || hasConductor || hasOrchestra) {
                    title += " (";
                }
                if (hasArtist) {
                    title += artist;
                    if (hasConductor) {
                        title += ", " + conductor;
                    }
                    if (hasOrchestra) {
                        title += ", " + orchestra;
                    }
                } else if (hasConductor) {
                    title += conductor;
                    if (hasOrchestra) {
                        title += ", " + orchestra;
                    }
                } else if (hasOrchestra) {
                    title += orchestra;
                }
                if (hasArtist || hasConductor || hasOrchestra) {
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                prompt = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                prompt = audioItem.uri;
            }
        }
        return prompt.length() > 0 ? getString(R.string.listening_to, prompt) : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced onto the action bar; otherwise the item is removed from the menu.
        if (shareAsAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a start requested earlier is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls a three-argument superclass overload with the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String body = "";
                // The service's now-playing text is used when the service has a current track,
                // even if that track belongs to another list; the no_track placeholder is skipped.
                // Remote items get their URI appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = describeNowPlaying(playlist.getCurrentItem());
                }
                // With nothing to describe, the text names the station from themeIndex.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            StationNames.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list returns to the same row after
                // the expansion redraws it.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio262677");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The mode is applied here, and handled stays false so the superclass also sees
                // the item.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and those left unhandled on purpose, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START intent carrying player type 3. The guard stops a
        // second bind while one is still in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, and onStop then skips
            // unbinding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is not already held; onStop unregisters all three
        // and clears them so the next onStart registers them again.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Refreshes controls from a service that may already be bound, for example after
        // onRestart.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager's file. An EXPANDED status triggers a
        // new expansion, and a SAVED status reloads the file if it is under 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio262677_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio262677_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's fields, so it is cancelled before the cache service
        // is unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // serviceBinding is included because bindService registers the connection at once, and it
        // must be unbound even if onServiceConnected never ran.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopBlink();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position each time the activity loses the foreground.
        saveListState();

        inBackground = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int tertiary) {
        // A primary colour other than -1 paints the controls bar. The tertiary colour goes to
        // applyToolbarColor, which treats -1 as no colour given.
        if (primary != -1) {
            toolbarSwatchColor = primary;
            LinearLayout musicController = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicController != null) {
                musicController.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(tertiary);
    }

    @Override
    public void onDestroy() {
        // Stops a running tag fetch so its callback does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item lets onCreate restart a fetch that was still running when the activity
        // was destroyed.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the old value stays in the field.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Turns the outcomes of a stream info fetch into showTrackInfo calls. Error, non-Icecast page
     * and no page parser all show the dialog with empty stream data. A successful fetch clears
     * lastBadHtml and shows the fetched info; onHtmlFetched takes no action.
     */
    private class RadioTrackInfoCallback {
        private AudioItem item;

        public RadioTrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        public void onError() {
            showTrackInfo(item, StreamInfo.empty());
        }

        public void onNotIcecast(String html) {
            showTrackInfo(item, StreamInfo.empty());
        }

        public void onHtmlFetched(String html) {
        }

        public void onNoPageParser() {
            showTrackInfo(item, StreamInfo.empty());
        }

        public void onStreamInfoFetched(StreamInfo streamInfo) {
            lastBadHtml = null;
            showTrackInfo(item, streamInfo);
        }
    }

    /**
     * Background reconciliation started when the cache service connects. For each playlist track
     * with a cache entry, it checks the downloaded flag against the file on disk and the stored
     * play state against what the service is doing. It returns whether anything changed, so the
     * list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio262677 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                // Queued downloads are re-queued only while the network is connected.
                boolean canDownload = NetworkState.isConnected();
                AudioService service = activity.audioService;
                if (service != null) {
                    // When the service holds another playlist, sameAsService is false, so the
                    // playback-state updates below touch no track.
                    boolean sameAsService = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = sameAsService ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean sameAsCurrent = item.matches(currentItem);
                            if (cache.contains(key)) {
                                CacheItem holder = cache.getCacheItem(key);
                                // A downloaded flag survives only while its file exists.
                                if (holder.cached) {
                                    if (!activity.isCachedFileAvailable(cache, holder.fileName)) {
                                        cache.setCached(key, false);
                                        changed = true;
                                    }
                                } else if (holder.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cache, holder.fileName)) {
                                        cache.setCached(key, true);
                                    } else {
                                        cache.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = holder.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameAsService || !sameAsCurrent)) {
                                    cache.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves its state as is.
                            if (sameAsService && sameAsCurrent) {
                                if (service.isPlaying()) {
                                    cache.setState(key,
                                        service.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (service.isPaused()) {
                                    cache.setState(key,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file and flag checks run.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cache.contains(key)) {
                                CacheItem holder = cache.getCacheItem(key);
                                if (holder.cached) {
                                    if (!activity.isCachedFileAvailable(cache, holder.fileName)) {
                                        cache.setCached(key, false);
                                        changed = true;
                                    }
                                } else if (holder.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cache, holder.fileName)) {
                                        cache.setCached(key, true);
                                    } else {
                                        cache.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only when a change was recorded and the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState;
                // valueOf needs the STATE extra to hold a PlaybackState constant name; a missing
                // or other value throws.
                playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(
                                Radio262677.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A new text that arrives while the service is
                // stopped is blanked, unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(
                        Radio262677.this.getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the old one, so the new instance can take its place.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored repeat mode (default OFF) and the current shuffle mode are applied to
                // the loaded list, overriding whatever it carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio262677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    refreshPlaylistView();
                    // Writes the playlist just loaded back to the file.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio262677_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh animation ends.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio262677.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if STATUS does not name a PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Moves the service onto the newly loaded playlist without losing its place. At both call
         * sites playlist already points to loadedPlaylist. If the service holds an unrelated list,
         * the method returns and the service keeps that list. Otherwise the service's current
         * index is checked against its playing item; on a mismatch the item is found in the loaded
         * list by identity, then by URI, and used if valid. The service's state is copied across
         * before the hand-over.
         */
        private void setCurrentPlaylistFromReceiver(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null) {
                    Playlist.prepare();
                    if (!current.matches((Object) playlist)) {
                        if (!current.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }
                        int trackIndex = current.getCurrentIndex();
                        if (trackIndex == -1
                                || !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem())) {
                            // The track index in the playlist that audio service
                            // is using doesn't match the currently playing song.
                            // Go from the currently playing song to an index in
                            // the loaded playlist.
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                trackIndex = loadedPlaylist.indexOf(item);
                                if (trackIndex == -1) {
                                    trackIndex = loadedPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (loadedPlaylist.isValidIndex(trackIndex)) {
                            loadedPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    loadedPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 3;
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
