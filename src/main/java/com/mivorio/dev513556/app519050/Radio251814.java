/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download and playing state in
 * step. The playlist is either built straight from resource arrays in onCreate or loaded, expanded
 * and saved by Radio251814_PlaylistManager, which answers through local broadcasts caught by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters, so every service call is guarded by a null check.
 * Row context menus and the options menu route to playback, cache actions, sharing, track-info
 * dialogs and a chain of permission steps that ends in SetRingtoneService.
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

/**
 * Acts as its own button click listener, and is passed three times to PlaylistAdapter in
 * refreshAdapter as the item-click listener and the context-menu listener.
 */
public class Radio251814
        extends MivorioActivity
        implements View.OnClickListener
                ,PlaylistAdapter.ItemClickListener
                ,PlaylistAdapter.ContextMenuListener
{
    /**
     * Context-menu group ids. Each menu entry carries the action in its group id and the playlist
     * row position in its item id, so onContextItemSelected recovers both from the selected
     * MenuItem.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_MARK_UNCACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_UNLOAD = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle:
     * REFRESH_DIALOG_ID is the spinner shown while a track-info lookup runs, TRACK_INFO_DIALOG_ID
     * shows the fetched result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int REFRESH_DIALOG_ID = 3;

    /**
     * Both receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate from Playlist.isExpandable over the track type and file arrays; when true
     * the playlist comes from the playlist manager's load, expand and save actions rather than
     * being built directly. Kept across recreation in the instance-state bundle.
     */
    private boolean playlistExpandable;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved and
     * restored with the instance state.
     */
    private boolean refreshNeeded;

    private static boolean firstRunPending = true;

    /**
     * True when startRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * replays the progress once the item is found. Saved with the instance state so a rotation
     * keeps the spinner.
     */
    private boolean progressActionPending;
    /**
     * The refresh item whose action view is expanded and collapsed as the progress indicator; null
     * whenever the menu was built without a refresh item.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private TrackInfoHolder trackInfoHolder;
    /**
     * When true, the next service connection or refreshAdapter pass plays track 0 and then clears
     * the flag.
     */
    private boolean resumeFromStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
     * the station name becomes the fallback share text when no track text can be built.
     */
    int stationId = -1;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts after setRingtone starts it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Pending ringtone request carried across the write-settings screen and the runtime permission
     * prompt: the PERMISSIONS_REQUEST_* code, with -1 meaning nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite the name this holds the playlist row position passed to setRingtone, not a
     * RingtoneManager type; -1 means nothing is pending. Cleared together with
     * permissionRequestCode on every exit from the permission chain.
     */
    private int pendingRingtoneType = -1;

    /**
     * Request code for startActivityForResult to the system write-settings screen, kept apart from
     * the 1 to 3 codes used for runtime permission requests.
     */
    private static final int LOCAL_REQUEST_MODIFY_SETTINGS = 50;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive shuffle or repeat messages replace the
     * shown text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting values that applyThemeColor overwrites; onCreate calls it with -1 and
     * onToolbarSwatchReady calls it again with the body color.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private String statusText;

    /**
     * Set from the binder in audioServiceConnection and nulled in onDestroy; the binder's get()
     * can return null, so every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Takes the boolean result of bindService in onStart, so a failed bind leaves it false and
     * onStop does not unbind a connection that was never made.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation started on each cache-service connection; onStop cancels it
     * before unbinding so it stops reading a service that is going away.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track-info dialog, held so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Track-info dialog contents written by fillTrackInfo and saved and restored with the instance
     * state, so an open dialog is rebuilt with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the REFRESH dialog is pending, which
     * lets onCreate treat its restored value as a dialog in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup (stream, asset or remote); cancelled by the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in differsFromLastBad; when they are equal the stream
     * lookup is skipped and an empty StreamInfo is shown at once. Volatile because the value is
     * written and read across threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the TRACK_INFO dialog is up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Together with serviceBinding this tracks whether bindService has been called, so onStart
     * does not bind twice and onStop unbinds only a bound connection.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu; each is checked both when the menu is built and again
     * when an entry is handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * View references are looked up lazily by the helpers that use them and nulled in onStop, so
     * the next onStart or update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on every blinkTimer tick so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks use it to show
     * dialogs and toasts from there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation time, read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play once the playlist and service are both ready, taken from the launching intent's
     * "AutoPlayTrack" extra on a fresh start only; -1 means none, and both consumers reset it to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Connection for AudioService: on connect it reconciles the service's playlist with this
     * activity's and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef is dereferenced here; if the
            // reference yields null, the null checks below skip all playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            updatePlaybackUi();

            // If the service is paused on this playlist, the blink timer is stopped so the elapsed
            // time shows steadily instead of flashing.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // If the service already holds a non-empty playlist equal to this one, the service's
            // instance is adopted so both sides share one current index and state. If it holds
            // none or an empty one, this playlist is handed over. A different non-empty playlist
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // Hands this playlist to a service that has no usable playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // else play the track they tapped on
                if (autoPlayTrack >= 0) {
                    // A pending auto-play row wins; returning here skips the resumeFromStart
                    // branch, which is cleared as well. Example: launched with AutoPlayTrack 2,
                    // the connection plays row 2 and resets autoPlayTrack to -1.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                    return;
                }

                // Plays the first row when a start from the beginning was requested and no
                // specific row was pending.
                if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null unless the service currently holds this activity's playlist, so seeking is
        // not applied to another playlist's track.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache service is bound, the shared "audio_cache.dat" cache is switched to
            // before this activity's own cache file is merged, and only then does the
            // reconciliation task start.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio251814_cache.dat");

            // The task reads the activity's playlist, audio service and cache service directly, so
            // it is given the activity before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio251814.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // trackInfoHolder is dropped together with the cache connection.
            trackInfoHolder = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label; AudioServiceReceiver starts the timer for the
     * Stopped, Preparing and Playing states and stops it on Paused, and onDestroy stops it too.
     */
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
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so polling ends on its own after a pause or stop. It is hosted on the seek bar when
     * one exists, otherwise on the time label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position; the label then shows "0:00"
                // and the seek bar is given -1 as it is.
                if (position != -1) {
                    seekBar.setProgress(position);

                    String formattedPosition = TimeFormatter.format(position);
                    setTimeText(formattedPosition);
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Reschedules only while playing; updatePlaybackUi restarts the chain when
                // playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            } else {
                // Same polling without a seek bar: only the time label is updated and the repost
                // goes through that label.
                int position = audioService.getPosition();
                if (position != -1) {
                    String formattedPosition = TimeFormatter.format(position);
                    setTimeText(formattedPosition);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the text used for sharing. Title "Song", album "Live", artist "Band" and year "1999"
     * give "Song (Live, Band, 1999)". Artist and year alone give "Song (Band, 1999)", and none of
     * the three gives "Song". Without a title the uri alone is used. A non-empty result passes
     * through R.string.listening_to, and an empty one is returned as it is.
     */
    private String getTrackText(AudioItem item) {
        // An empty result signals "nothing to share", which the share handlers replace with the
        // station name.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;

                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;

                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text +=  ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text +=  ", " + year;
                        }
                    } else if (hasYear) {
                        text +=  year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // A shareable uri is appended after a space, so "Song (Band)" becomes "Song
                // (Band)" followed by a space and the uri.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title only the uri is used, and hasShareableUri is not consulted on
                // this path.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text is wrapped by the listening_to format string; an empty text stays empty rather
        // than producing a bare format.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio251814");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The row position becomes each entry's item id; an invalid position or missing playlist
        // produces an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Track info is offered only when the row has an item; otherwise the header falls back to
        // a generic title.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching setRingtone, which refuses the
        // ringtone type on devices without a phone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251814_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * First step of the sound-setting chain when the app cannot yet write system settings. The
     * request is stored first, then a confirm dialog offers the system write-settings screen for
     * this package, whose result returns to onActivityResult under LOCAL_REQUEST_MODIFY_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both dialog buttons, so the button id decides: OK
                        // leaves the pending request in place for onActivityResult, anything else
                        // clears it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, LOCAL_REQUEST_MODIFY_SETTINGS);
                                break;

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
                        // Dismissing with back or an outside tap clears the pending request the
                        // same way as Cancel, so a stale position cannot be used later.
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The runtime permission callback carries no row position, so the position stored in
     * pendingRingtoneType is used. Only the first grant result is checked because exactly one
     * permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                // Example: the prompt for PERMISSIONS_REQUEST_NOTIFICATION granted with a stored
                // position of 4 calls setRingtone(4, TYPE_NOTIFICATION).
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, including denial and codes handed to
        // super.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOCAL_REQUEST_MODIFY_SETTINGS) {
            // back from settings panel granting permission to change our settings
            if (canWriteSettings()) {
                // The result code of the settings screen is not checked; canWriteSettings is asked
                // again, and if it now passes the stored request moves on to the
                // storage-permission step.
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // super still runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the chain: needs WRITE_EXTERNAL_STORAGE. The PERMISSIONS_REQUEST_* value
     * doubles as the runtime request code, so onRequestPermissionsResult can tell which sound type
     * was wanted.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirm dialog explains it first and only OK
            // triggers the request; otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio251814.this,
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
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // Direct request; the answer arrives in onRequestPermissionsResult under the same
                // code.
                ActivityCompat.requestPermissions(
                        Radio251814.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already granted, so the sound is set at once. Example: the alarm entry on
            // row 3 runs setSoundWithPermission(3, 3), which reaches setRingtone(3, TYPE_ALARM).
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because this path completes without a callback.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Final step: validates and then hands the work to SetRingtoneService. The checks run in order
     * (storage mounted, playlist present, valid item, not a live stream, telephony for the
     * ringtone type), and the first failure shows a toast and returns.
     */
    private void setRingtone(int position, int type) {
        // getTypeName throws for anything other than the three RingtoneManager types, which are
        // the only ones passed in here.
        if (!isExternalStorageMounted()) {
                Toast.makeText(
                        Radio251814.this,
                        getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                        Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                    Radio251814.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(
                    Radio251814.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to copy, so they are rejected for all three sound types.
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    Radio251814.this,
                    getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    Radio251814.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist's asset folder and the sound type; its
        // outcome is broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(Radio251814.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateContextMenu; entries without a position
        // go to super.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound type starts the chain at the write-settings step only when the app cannot
            // already write settings; otherwise it goes straight to the storage-permission step.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(PERMISSIONS_REQUEST_RINGTONE, position);
                    } else {
                        this.requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
                    } else {
                        this.requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(PERMISSIONS_REQUEST_ALARM, position);
                    } else {
                        this.requestWriteSettings(PERMISSIONS_REQUEST_ALARM, position);
                    }
                }
                break;

            // Sharing uses the row's item text; when getTrackText returns an empty string, the
            // station name fills the listening_to format instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getTrackText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(Radio251814.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio251814.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Remembers the item and shows the progress dialog; the lookup itself
                        // starts in onPrepareDialog, which runs on every showDialog call.
                        trackInfoItem = audioItem;
                        showDialog(REFRESH_DIALOG_ID);
                    }
                }
                break;

            // Both play groups start the tapped row through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_CACHED: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251814");
                break;
            }

            // Caching is limited to downloadable, non-live items. With a bound cache service the
            // download is queued directly; otherwise a DOWNLOAD intent starts the service with
            // auto-play off.
            case MENU_GROUP_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            // initial parameter required
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);

                            // non-default parameters
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Download-then-play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache, which fires it once the download is done. The PLAY intent also
            // carries a PendingIntent that reloads the saved playlist file.
            case MENU_GROUP_CACHE_AND_PLAY: {
                Intent intent;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value; with flags 0,
                        // an equal intent and request code would return an existing PendingIntent
                        // instead of a new one.
                        int requestPlay = RequestCodes.next();

                        Playlist playlistToCache = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                        if (playlistToCache != null) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlistToCache.id);
                        }

                        // The prefix lets the audio service address this activity's playlist
                        // manager actions.
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio251814_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent =
                                Radio251814_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio251814_playlist.json");
                        PendingIntent willLoadPlaylistIntent = PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadPlaylistIntent,
                                0);

                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", willLoadPlaylistIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                requestPlay,
                                intent,
                                0);

                        // Without a PendingIntent nothing can start playback afterwards, so a
                        // toast reports the failure instead.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                // Fallback when the cache service is not bound: the same request
                                // as a started-service intent, with auto-play on and the play
                                // PendingIntent attached.
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                // initial parameter required
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);

                                // non-default parameters
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio251814");
                        } else {
                            Toast.makeText(
                                    Radio251814.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy for the row's uri, directly or through a started DELETE
            // intent.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            // initial parameter required
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case MENU_GROUP_MARK_UNCACHE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so acting on another row does not interrupt playback.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Unload resets the row's cached progress to 0 and, if the row is the one playing from
            // this playlist, stops playback first. The list is redrawn only when something
            // changed.
            case MENU_GROUP_UNLOAD: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        // A row that is not playing only has its cache progress reset, which needs
                        // the bound cache service.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Groups not listed here go to super, while every handled group returns true below.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, with the given maximum age in
     * milliseconds. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.LOAD", null, this, Radio251814_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251814_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Returns "radio_event": "Radio" lowercased plus the suffix.
     */
    private static String getEventName() {
        String type = "Radio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager. An empty playlist carrying name,
     * shuffle mode, repeat mode and owner is placed in the manager's static current-playlist slot,
     * then the EXPAND action sends the resource ids and asks for a save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251814_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio251814/radio_playlist_58";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = Radio251814.this.getClass().getName();

        Playlist playlistToSave = playlistBuilder.build();
        // The manager expands the playlist placed here, so this must happen before startService.
        Radio251814_PlaylistManager.setCurrentPlaylist(playlistToSave);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251814_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251814_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251814_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251814_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251814_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * Priority order: the mode saved under "PLAYLIST_MODE", then the current playlist's mode, then
     * the service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // Enum.valueOf throws for a name that is not a constant; values come only from
            // setShuffleMode, which stores name().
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
     * Creates the adapter the first time and only swaps its playlist afterwards, then restores the
     * saved scroll position. The auto-play logic below needs both the playlist and the service to
     * be present.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio251814));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisIsCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so the user's
                // paused session is kept; playing anything gives false too.
                boolean playWhenReady =
                        audioService.isStopped() ||
                                (audioService.isPaused() && !thisIsCurrentPlaylist);

                if (playWhenReady) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending row and without resumeFromStart there is nothing to start, and
                // the early return leaves resumeFromStart as it is.
                if (!resumeFromStart) {
                    return;
                }

                boolean thisIsCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playWhenReady =
                        audioService.isStopped() ||
                                (audioService.isPaused() && !thisIsCurrentPlaylist);

                if (playWhenReady) {
                    playTrack(0);
                }
            }

            // Cleared on either path once the service was consulted.
            resumeFromStart = false;
       }
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return
                audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no user grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Named preferences shared by the shuffle and repeat settings, separate from the activity
     * preferences used by saveScroll and restoreScroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then persists it under "PLAYLIST_MODE" for getShuffleMode. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceFile = null;
        if (audioService != null) {
            serviceFile = audioService.getPlaylist();
        }

        if (serviceFile != null) {
            serviceFile.shuffleMode = shuffleMode;
        }

        // save playlist option
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Null or empty text means no toast, which is how the menu handlers change the mode
        // silently.
        if (userText != null && userText.length() > 0) {
            showToast(userText);
        }
    }

    /**
     * The service receives the mode through its setter; the stored "REPEAT_MODE" value is applied
     * to every loaded or expanded playlist in PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save option
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (userText != null && userText.length() > 0) {
            showToast(userText);
        }
    }

    /**
     * External storage must be mounted before a sound can be set, which setRingtone checks first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * One listener is used for both buttons, so callers tell OK from Cancel by the button id; back
     * or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okCancelListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item's action view as the progress indicator. If the menu is not built
     * yet, progressActionPending remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean willStartProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            willStartProgress = false;
        }

        progressActionPending = willStartProgress;
    }

    /**
     * Always clears the pending flag, so a menu built later does not start the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActionPending = false;
    }

    /**
     * Exactly one of play and pause is visible. The flag is forced false when the service holds
     * another playlist, so these controls show play then.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Does nothing unless the service holds this playlist. Otherwise it sets title and time and
     * restarts the position polling.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is refreshed only when trackTitleView is null, which playTrack and
                // onStop arrange.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 shows "0:00"; any other value is formatted through
                // TimeFormatter.
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single polling chain when this method runs
                    // several times.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Marks the row current, pushes this playlist to the service and starts its PLAY action with
     * the row index. recyclerView must already exist, which onCreate ensures.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter, so a row the adapter cannot resolve, or a
        // missing service, does nothing beyond setting the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes the next updatePlaybackUi fetch the now-playing
            // text.
            trackTitleView = null;

            // the connection callback refreshes the UI once bound
            if (!serviceConnected) {
                // Marks the bind as in progress so onStart does not bind again and onStop knows to
                // unbind.
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; other values throw
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager used for registering and unregistering all local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251814_activity_title);

        // Inflates radio_controls into the music_controls stub, and hides the stub if inflation
        // returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View moreControls = stub.inflate();
            if (moreControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null and wired to this activity's onClick.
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
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // Set up before any playlist work, since refreshAdapter and playTrack use it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Falls back to the default station when none was chosen.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when a track-info lookup was in progress at save time, detected below by a restored
        // trackInfoItem.
        boolean showingTaskDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Track-info and menu state come back from the keys onSaveInstanceState wrote.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTaskDialog = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again right away instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is read only on a fresh start; after recreation the saved state wins and the
        // row is not replayed.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;

        // If the manager is already working, this activity waits for its broadcast instead of
        // starting another load.
        boolean generating = Radio251814_PlaylistManager.isLoading(this);
        if (!generating) {
            // An expandable playlist is loaded from the saved file, while a fixed one is built
            // from the resource arrays right here.
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio251814_track_types,
                        R.array.Radio251814_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                boolean hasDialog = showingTrackInfo || showingTaskDialog;
                // A restored track-info dialog forces a maximum age of 0; otherwise a saved file
                // up to 86400000 ms (24 hours) old is accepted.
                loadPlaylist(hasDialog ? 0 : 86400000L);

            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio251814/radio_playlist_58";
                // A fixed playlist is filled with files, titles, descriptions and types from the
                // resource arrays and shown at once.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(
                        this,
                        R.array.Radio251814_track_files,
                        R.array.Radio251814_track_titles,
                        R.array.Radio251814_track_descriptions,
                        R.array.Radio251814_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = Radio251814.this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // After recreation playlistExpandable and refreshNeeded were already restored from the
            // bundle; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio251814_track_types,
                        R.array.Radio251814_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner if an expansion is already running in the manager.
            if (Radio251814_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded on each creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, sharing is pinned to the action bar with its icon; otherwise the item is
        // removed.
        if (showShareAction) {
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

        // The refresh item exists only for expandable playlists; a progress request that came
        // before the menu is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // There is no jump-to-track here; this item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshAdapter can restore it
            // after the new list arrives.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251814");
                handled = true;
                break;

            // Each repeat item is handled only with a playlist; without one it goes to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the current item's shareable uri. Without a current service track
            // it uses the playlist's current item. If both yield nothing, the station name is
            // used.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the playlist has a current index.
                    text = getTrackText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                        : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stops the service whichever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists only: the ad is refreshed and the manager's saved status is
        // checked. EXPANDED leads to another expansion, SAVED to a load with a one-day maximum
        // age, and any other status to nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio251814_PlaylistManager.readStatus(this);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so restoreScroll can return to it.
        saveScroll();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a bind exists or is in progress.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The cache service bind is attempted on each start while not bound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Listens for playback state, now-playing text, position, track changes and errors from
        // the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // results.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Brings the controls in line with the service if it is already bound; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            boolean isBusy =
                    Radio251814_PlaylistManager.isSaving(this);

            if (!isBusy) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, since the task reads it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unbinds only when connected or binding, since unbinding a connection that is not bound
        // throws IllegalArgumentException.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Stops position polling while the activity is not visible.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // The cached views are cleared, so updatePlaybackUi refreshes the title and the seek bar
        // is looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the pending flag.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        // The blink timer is stopped before super.onDestroy.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A lookup in progress is saved as its item; onCreate then requests a fresh load with
        // maximum age 0.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the info dialog is showing; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saves the menu flags so a rebuilt menu shows the same refresh item and spinner.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title color of -1 leaves the toolbar color and control background unchanged; the body
        // color is always applied.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColor(int color) {
        // With -1 the text color of the toolbar theme is used; if the theme attribute is missing,
        // themeColor keeps its previous value.
        if (color == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // The accent defaults to the theme color and is derived from the toolbar theme when that
        // theme exists.
        accentColor = themeColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
        }

        // Fresh lookups tint the controls, title and time label with the theme color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private void setTrackTitle(String s) {
        // statusText is kept so it is saved with the instance state and compared with the no_track
        // text elsewhere.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setTimeText(String s) {
        // The time label is looked up lazily; when it is missing, the text is silently dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this playlist to the service and starts at the current index, or at 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251814");
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whichever playlist it holds.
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
            // Previous and next command the service when it holds this playlist; otherwise they
            // only move this playlist's index and redraw the list.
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming
            // the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist
            // or no mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        // The default branch listed first still only handles ids other than the two cases below.
        switch (dialogId) {
            default:
                dialog = super.onCreateDialog(dialogId);
                break;

            case TRACK_INFO_DIALOG_ID:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing by OK or by cancel ends the showing state, so a
                                // recreation does not reopen the dialog.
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

            case REFRESH_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // An indeterminate spinner, since the lookup reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds and prepares it afresh; if no task is set, nothing is
                        // cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(REFRESH_DIALOG_ID);
                        }
                    }
                });

                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                // The views are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;

                    // A missing or empty title shows the track_has_no_title text.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, line and text show only when its value is non-empty
                    // and are hidden otherwise; fillTrackInfo leaves artist, album and year empty,
                    // so those sections stay hidden.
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

                            // The saved scroll offset is applied in a posted runnable, after the
                            // layout has run, so the text has its height when the scroll happens.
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
                break;

            // Starts the lookup for trackInfoItem every time the progress dialog is shown; the
            // result reaches showTrackInfo through the callback classes.
            case REFRESH_DIALOG_ID: {
                AudioItem requestedItem = trackInfoItem;
                if (requestedItem != null) {
                    // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which
                    // case empty info is shown at once.
                    if (requestedItem.type.isLiveStream()) {
                        if (differsFromLastBad(requestedItem.uri)) {
                            trackInfoItem = requestedItem;
                            StreamInfoTask.DownloadListener callback =
                                    new Radio251814DownloadListener(Radio251814.this, requestedItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfo(requestedItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = requestedItem;
                        TrackInfoCallback callback =
                                new Radio251814TrackInfoCallback(Radio251814.this, requestedItem);

                        // Asset tracks are read through an asset file descriptor; all other tracks
                        // go to RemoteTrackInfoTask with their uri.
                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String filePath = requestedItem.uri;
                                // The asset path is prefixed by the playlist folder, or the
                                // default folder without a playlist. Example: uri "a.mp3" in
                                // folder "audio" opens "audio/a.mp3"; an empty folder opens
                                // "a.mp3".
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the lookup state is cleared and a
                                // runnable is posted that shows the dialog for the item anyway.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio251814ShowTrackInfoTask(
                                            Radio251814.this, requestedItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // Without an item an error toast is posted instead.
                    if (handler != null) {
                        handler.post(new Radio251814ErrorToast(Radio251814.this));
                    }
                }
                break;
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE action starts, so the
     * manager writes this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.action.SAVE", null, this, Radio251814_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251814_playlist.json");
        Radio251814_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreScroll() {
        // Uses the activity's own preferences; the stored row defaults to 0 when nothing was saved
        // yet.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION stored as 0, along with the
            // playback state name and the current track index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The shared Toast is created once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A cache entry counts as present only when its file exists at the service's cache path; a
     * null or empty name counts as absent.
     */
    private boolean hasCachedFile(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    // receives ringtone-set/error broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // receives playback state broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All broadcasts are ignored while the service holds another playlist, so another screen's
         * playback does not touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) { return; }

            AudioService.PlaybackState playbackState;

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown STATE extra.
                playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Stopped resets seek bar and time, shows play and blinks the time; the title
                    // is cleared unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the now-playing text, the pause button and a blinking zero
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing refreshes the controls through updatePlaybackUi, which also restarts
                    // position polling.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused stops blinking and leaves the time label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row state indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track text; while stopped, non-empty text
                // is replaced by an empty title unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update

            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the remembered value; a null uri counts as
     * not differing.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The lookup is over (Radio251814TrackInfoCallback, Radio251814ShowTrackInfoTask): no task runs any more.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * No item waits for its info any more.
     */
    void resetPlayerState() {
        trackInfoItem = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Lookup callbacks may call this off the main thread, so the dialog work is posted to the
     * handler. The lookup state is cleared first.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner is removed before the info dialog is shown, and the new dialog
                // starts at the top of its text.
                removeDialog(REFRESH_DIALOG_ID);

                fillTrackInfo(item, streamInfo);

                Radio251814.this.trackInfoScrollY = 0;

                showingTrackInfo = true;

                Radio251814.this.showDialog(TRACK_INFO_DIALOG_ID);

                differsFromLastBad(item.uri);
            }
        });
    }

    /**
     * Stores the dialog fields from the item and any stream info; artist, album and year are
     * always cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;

        // The shared StreamInfo.empty() instance means no stream data, so only the item title is
        // shown and the stream section stays empty.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");

            // A non-empty song title is added two line separators below the station title, for
            // example "Station", a blank line, then "Song".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + eol + eol + streamInfo.getSongTitle()
                    : item.title;

            String status;
            // Any non-zero status counts as online. The block then lists current and unique
            // listeners, peak, maximum and bitrate, one per line.
            if (streamInfo.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            String current = getString(
                    R.string.metadata_current_listeners,
                    streamInfo.currentListeners,
                    streamInfo.uniqueListeners);

            String peak = getString(
                    R.string.metadata_peak_listeners,
                    streamInfo.peakListeners);

            String max = getString(
                    R.string.metadata_max_listeners,
                    streamInfo.maxListeners);

            String bitrate = getString(
                    R.string.metadata_bitrate,
                    streamInfo.bitrate);

            shoutcast = status + eol + current + eol + peak + eol + max + eol + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's playlist matches the old activity playlist, no index repair is done. If it is
     * a different playlist than the source, the service keeps its own and nothing is handed over.
     */
    private void applyPlaylist(Playlist source) {
        if (audioService == null || source == null) {
            return;
        }

        Playlist existingPlaylist = audioService.getPlaylist();
        if (existingPlaylist != null) {
            Playlist.prepare();

            if (!existingPlaylist.matches((Object) playlist)) {
                if (!existingPlaylist.isSamePlaylist(source)) {
                    return;
                }

                // When the service playlist's current index does not point at the service's
                // current item, the item is searched in the source, first as an item, then by uri.
                // Example: the current item found at index 5 sets the source's index to 5.
                int currentTrackIndex = existingPlaylist.getCurrentIndex();

                if (currentTrackIndex == -1 ||
                        !AudioItem.areSame(
                                existingPlaylist.getItem(currentTrackIndex),
                                audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();

                    if (item != null) {
                        currentTrackIndex = source.indexOf(item);
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = source.indexOfUri(item.uri);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }

                // An index of -1 or out of range leaves the source's index untouched.
                if (source.isValidIndex(currentTrackIndex)) {
                    source.setCurrentIndex(currentTrackIndex);
                }
            }

            // The source takes the service's playback state so rows show the right state.
            source.playbackState = audioService.getState();
        }

        // Reached also when the service has no playlist yet, in which case the source is simply
        // handed over.
        audioService.setPlaylist(source);
        audioService.playerType = 3;
    }

    // receives playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced below, so it compares the service's
                // playlist with the old playlist; a service without a playlist counts as current.
                boolean thisIsCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist waits in the manager's static slot; a null slot leaves
                // everything unchanged.
                Playlist playlistToSave = Radio251814_PlaylistManager.getCurrentPlaylist();

                if (playlistToSave != null) {
                    playlist = playlistToSave;
                    // A loaded playlist gets the saved repeat mode, else OFF.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshAdapter();

                    // Saved right away so the file reflects the applied repeat and shuffle modes.
                    savePlaylist();

                    if (thisIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused session of this playlist stops the time from blinking, as in the
                    // service connection callback.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case without the extra save and UI refresh; the spinner stops
                // even when the slot is empty.
                boolean thisIsCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistToSave = Radio251814_PlaylistManager.getCurrentPlaylist();

                if (playlistToSave != null) {
                    playlist = playlistToSave;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshAdapter();

                    if (thisIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();

            } else if ("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nop

            } else if ("com.mivorio.dev513556.app519050.Radio251814.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner; a status name that is
                // not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // reconciles the cache states of the playlist items with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set before execute; the task reads the playlist, audio service and cache service through
         * it.
         */
        Radio251814 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // True when any cache entry changed, which onPostExecute turns into a list redraw.
            boolean modified = false;

            Playlist activityPlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            if (activityPlaylist != null && cache != null) {

                // A cached file counts as present when it exists on disk. Queued downloads start
                // only while NetworkState.isConnected() reports true.
                boolean hasNetwork = NetworkState.isConnected();

                AudioService service = activity.audioService;
                if (service != null) {
                    // With a service, entries are also matched against its current track; a
                    // service holding another playlist leaves sameAsService false, so no row is
                    // treated as its current track.
                    boolean sameAsService =
                            activityPlaylist.matches(service.getPlaylist());

                    AudioItem trackItem = sameAsService
                            ? service.getCurrentItem()
                            : AudioItem.empty();

                    int size = activityPlaylist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation from onStop is checked before every row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activityPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean sameTrack = item.matches(trackItem);

                        boolean inCache = cache.contains(uri);
                        if (inCache) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            // An entry marked cached whose file is gone loses the cached mark.
                            if (cacheItem.cached) {
                                boolean hasFile = activity.hasCachedFile(cache, cacheItem.fileName);

                                if (!hasFile) {
                                    // release cache file, since we can't see it
                                    cache.setCached(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry not yet marked cached becomes cached if the
                                // file exists, otherwise falls back to NONE. Example: DOWNLOADED
                                // with the file present sets cached true and requests a list
                                // redraw.
                                boolean hasFile = activity.hasCachedFile(cache, cacheItem.fileName);

                                if (hasFile) {
                                    cache.setCached(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are queued again only with a network and only for
                            // downloadable, non-live items.
                            if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current track of this playlist is reset to STOPPED.
                                if (!sameAsService || !sameTrack) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // check for modified service track
                        if (sameAsService && sameTrack) {
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service changes nothing
                            // here.
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cache.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;

                            } else if (service.isPaused()) {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int size = activityPlaylist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activityPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean inCache = cache.contains(uri);
                        if (inCache) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean hasFile = activity.hasCachedFile(cache, cacheItem.fileName);

                                if (!hasFile) {
                                    // release cache file, since we can't see it
                                    cache.setCached(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = activity.hasCachedFile(cache, cacheItem.fileName);

                                if (hasFile) {
                                    cache.setCached(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService serviceCache = activity.audioCacheService;
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The result is dropped if the task was cancelled; otherwise a change redraws the list
            // on the main thread.
            if (isCancelled()) {
                return;
            }

            if (aBoolean) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
