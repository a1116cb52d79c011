/*
 * Drives a radio station screen: a RecyclerView of tracks built from resource arrays or loaded and
 * expanded by Radio263555_PlaylistManager, played by a bound AudioService and downloaded by a
 * bound AudioCacheService. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes this, so UI updates come from service connections, broadcasts and
 * the once-a-second progressRunnable. The playlist field is handed to the service whenever the
 * service holds the same list. Sound actions pass through write-settings and storage permission
 * steps, carrying the request in pendingPermissionType and pendingTrackIndex. Track info flows
 * from the loading dialog to a background task, then to showTrackInfo and the info dialog.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter; refreshPlaylistView passes this activity as three constructor
 * arguments when it creates the adapter.
 */
public class Radio263555 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. showDialog builds each one once through onCreateDialog and runs
     * onPrepareDialog before every showing, which is where the track info fetch starts.
     * removeDialog discards the instance, so the next showDialog builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING = 3;

    /**
     * Context menu entries carry the track index as their item id and the action as their group
     * id, and onContextItemSelected switches on the group. The first three values also serve as
     * pendingPermissionType and as the permission request code, which is why cases 1, 2 and 3 in
     * requestRingtoneWithPermission and onRequestPermissionsResult match them.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE_ITEM = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_PRELOAD_ITEM = 11;
    private static final int MENU_GROUP_PRELOAD_ITEM = 12;
    private static final int MENU_GROUP_REMOVE_PRELOAD_ITEM = 13;
    private static final int MENU_GROUP_PLAY_ITEM = 14;
    private static final int MENU_GROUP_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_RESET_RESUME_ITEM = 18;
    private static final int MENU_GROUP_REMOVE_PRELOAD_AFTER_PLAY_ITEM = 19;

    /**
     * Passed to StationNames.getName to build the share text when no track text is available; both
     * share paths fall back to it.
     */
    int stationIndex = -1;
    /**
     * The list on screen. PlaylistManagerReceiver replaces it. onServiceConnected also replaces it
     * with the service's instance when both describe the same playlist, so the activity and the
     * service then work on one object.
     */
    private Playlist playlist;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about THEME_NAME.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * The sound request waiting on a permission step, as a MENU_GROUP value and a playlist index;
     * -1 in both means none. The values survive the rationale dialog, the system settings screen
     * and the permission prompt. A cancel, the negative button, a refused settings grant and the
     * end of onRequestPermissionsResult reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created on the first message and reused, so showToast changes the text of one Toast instead
     * of making a new one for each call.
     */
    private Toast toast = null;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is saved as
     * StatusText and restored in onCreate. The Stopped and now-playing handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Tint for the play, pause and stop icons and colour of the title and time text;
     * applyToolbarColor replaces it from the theme or from the swatch callback.
     */
    private int toolbarColor = -536870913;
    /**
     * Background colour given to the controls container in onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    /**
     * Switches for the context menu entries. onCreateContextMenu adds an entry only when its flag
     * is true, and onContextItemSelected checks the flag again before acting, so false both hides
     * and disables that action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy. Most code
     * checks it for null, because the binding may not have completed yet.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. It stops onStart from binding again while a
     * connection is still pending, and it lets onStop unbind a connection that has not reported
     * yet.
     */
    private boolean bindPending = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection: take the service, refresh the controls, restart the paused-state blinker,
        // reconcile the playlists, then run any pending autoplay. When the service has no list or
        // an empty one, it gets this activity's list with autoplay off. When it already holds the
        // same playlist, the activity adopts the service's instance and points the adapter at it,
        // so index and playback state live in one object. A service holding another playlist is
        // left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() is not assumed to be non-null; the blocks below check audioService
            // before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                // onStop stops the blinker, so a rebind while this list is paused has to start it
                // again.
                if (isCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A track index from the launch intent wins over pendingAutoPlay, which plays from
                // track 0. Both are cleared here, so the start happens only once even if the
                // service connects again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Download and cache service, set on connection and cleared in onStop. While it is null, the
     * menu actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from the bindService result in onStart, so it is true as soon as the bind is accepted,
     * before onServiceConnected runs; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private TrackInfoHolder cacheBinderHolder;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connection the service switches to audio_cache.dat and then merges
        // Radio263555_cache.dat, in that order, before CacheSyncTask starts. The task reads the
        // service from the activity field, so the field is assigned first.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio263555_cache.dat");
            // The task is kept in syncTask so onStop can cancel it. It is given the activity
            // before execute because doInBackground reads the activity's fields.
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio263555.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinderHolder = null;
        }
    };

    private static boolean autoResumeEnabled = true;

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year exist in
     * parentheses, joined by commas. For external items the URI follows after a space. Example:
     * title Song, artist Band, year 1999 gives Song (Band, 1999). Without a title only the URI is
     * used; with neither, the result is empty.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String metaArtist = audioItem.artist;
                String metaAlbum = audioItem.album;
                String metaYear = audioItem.year;
                boolean hasArtist = metaArtist != null && metaArtist.length() > 0;
                boolean hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
                boolean hasYear = metaYear != null && metaYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += metaArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + metaAlbum;
                        }
                        if (hasYear) {
                            itemTitle += ", " + metaYear;
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += metaAlbum;
                            if (hasYear) {
                                itemTitle += ", " + metaYear;
                            }
                        } else if (hasYear) {
                            itemTitle += metaYear;
                        }
                    }
                    itemTitle += ")";
                }
                if (audioItem.hasShareableUri()) {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + audioItem.uri;
                } else {
                    title = itemTitle;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Switches the elapsed-time view between visible and invisible on each tick to mark paused
     * playback. The broadcast handler and onStop set the view back to VISIBLE when they stop it,
     * since the stop can land on the invisible phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Second permission step for a sound action, reached once system settings may be written. It
     * records the request, then either asks for storage permission and returns, leaving the result
     * to onRequestPermissionsResult, or, with permission held, maps the type to a RingtoneManager
     * type and calls setAsSound. For example, type 2 (MENU_GROUP_NOTIFICATION) with permission
     * granted becomes setAsSound(index, TYPE_NOTIFICATION).
     */
    private void requestRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        boolean needNativePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (needNativePermission) {
            // When Android says a rationale is due, the request waits behind this app's dialog. OK
            // asks the system, with the pending type as request code; cancel or the negative
            // button drops the request.
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio263555.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No rationale needed: ask straight away. The request code is the menu group, so
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // The pending values stay set here, so the later permission result can still find the
            // track.
            return;
        }
        // Types other than 1, 2 and 3 do nothing here but still clear the pending request below.
        switch (type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Radio263555_PlaylistManager to read the saved JSON playlist and passes how old it may
     * be. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 while a track info dialog or fetch is being
     * restored and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.action.LOAD", null, this, Radio263555_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263555_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns the service only while it holds this activity's playlist; otherwise it hands
        // null to AudioSeekListener.
        @Override
        AudioService getAudioService() {
            return isCurrentPlaylist() ? audioService : null;
        }
    };

    /**
     * Updates the seek bar and time text from the service position, showing 0:00 for -1. It posts
     * itself again after 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop. updatePlaybackUi starts it, and onStop removes it from the time
     * view.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int milliSecs = audioService.getPosition();
                    if (milliSecs != -1) {
                        seekBar.setProgress(milliSecs);
                        setTimeText(TimeFormatter.format(milliSecs));
                    } else {
                        seekBar.setProgress(milliSecs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int milliSecs = audioService.getPosition();
                    if (milliSecs != -1) {
                        setTimeText(TimeFormatter.format(milliSecs));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Scroll offset of the info dialog. It is saved as TrackInfoScrollY while the dialog shows and
     * applied again when the description is set.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog, filled by setTrackInfo, saved in onSaveInstanceState and read
     * back in onCreate, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_LOADING), read in
     * onPrepareDialog and saved as GettingTrackInfo.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the info dialog is open. onPrepareDialog fills the dialog only when it is set,
     * and the OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Last stream address whose info query failed; volatile, so a write from another thread is
     * seen on the main thread. onPrepareDialog skips the query for that address and shows empty
     * info.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * The dialog changes are posted to the main handler whichever thread the callback runs on. The
     * loading dialog is removed before the info dialog is shown, and the scroll position starts at
     * the top for a new track.
     */
    // The steps of showing a file's tags, called by Radio263555TrackInfoCallback and Radio263555ShowTrackInfoTask.
    void resetTrackInfo() {
        // Dropping the task reference keeps the loading dialog's cancel handler and onDestroy from
        // cancelling a task that has already finished.
        pendingTask = null;
    }

    /**
     * Zero makes the next description scroll start at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clearing the item keeps onSaveInstanceState from saving it, so a recreated activity does not
     * start the same fetch again.
     */
    void prepareTrackInfoDialog() {
        pendingTrack = null;
    }

    /**
     * Clears the fetch state at once on the calling thread, so a state save that happens before
     * the posted step runs does not record a finished fetch. showingTrackInfo is set before
     * showDialog because onPrepareDialog fills the views only when it is true.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING);
                    setTrackInfo(track, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Fills the fields the track info dialog shows. StreamInfo.empty() is compared by identity as
     * the no-info marker. Stream details go into the shoutcast section, one per line: online or
     * offline (any status other than 0 counts as online), current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year are always cleared, so those sections are
     * hidden.
     */
    private void setTrackInfo(AudioItem track, StreamInfo streamInfo) {
        String description;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String LINE_SEP = System.getProperty("line.separator");
            // Example: item title Jazz Radio with stream song title Some Song becomes Jazz Radio,
            // two line separators, then Some Song; an empty song title leaves the item title as it
            // is.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? track.title + LINE_SEP + LINE_SEP + streamInfo.getSongTitle()
                    : track.title;
            description = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    LINE_SEP +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                    LINE_SEP +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                    LINE_SEP +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                    LINE_SEP +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = track.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself, whether or not stream info was found.
        trackInfoDescription = track.description;
    }

    /**
     * True only for a non-null address that differs from lastBadHtml. Example: after a failed
     * query on address A, asking for A again gives false, and onPrepareDialog shows empty info at
     * once; address B gives true and is queried.
     */
    private boolean isNewBadHtml(String badUrl) {
        if (badUrl != null && !badUrl.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id. A dismissal by
     * cancel goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                              DialogInterface.OnClickListener onClickListener,
                              DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        dialog.create().show();
    }

    /**
     * Pause shows only when the caller reports playing and the service holds this activity's list;
     * otherwise play shows, also while another list is playing. The buttons are looked up on first
     * use.
     */
    private void updatePlayPauseVisibility(boolean lastPlaying) {
        final boolean currentPlaylist = lastPlaying && isCurrentPlaylist();


        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * First permission step on Android M and later, where setting sounds needs the write-settings
     * grant given on a system settings screen. OK opens that screen for this package with request
     * code 50. onActivityResult checks the grant again and continues with
     * requestRingtoneWithPermission using the stored request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to allow this app to modify system settings
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        grantIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(grantIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Phase of the blinker: true makes the next tick show the time view.
     */
    private boolean textBlinkState = false;

    /**
     * Null or empty messages are ignored.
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

    /**
     * An argument of -1 means: take the text colour of the theme named by the toolbar_theme
     * attribute; if that attribute is absent, toolbarColor keeps its previous value. The accent
     * colour is derived from the same theme and otherwise equals toolbarColor. SRC_IN keeps each
     * icon's shape and replaces its colour with the tint. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the swatch accent.
     */
    private void applyToolbarColor(int rawColor) {
        if (rawColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                rawColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = rawColor;
            }
        } else {
            toolbarColor = rawColor;
        }
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks these in order, each failing with a long toast: external storage mounted, playlist
     * present, index valid, item not a live stream, and for ringtones a phone radio. Example: a
     * notification sound on a device without telephony passes, since only TYPE_RINGTONE is refused
     * there. The work goes to SetRingtoneService with the item, the playlist folder and the type;
     * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                {
                    if (playlist.isValidIndex(trackIndex)) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                }
                if (audioItem != null) {
                    // Live streams are refused for every sound type, and the message names the
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        switch (type) {
                            case RingtoneManager.TYPE_RINGTONE:
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Time label, looked up on first use by setTimeText; the blinker and the progress loop also
     * use it.
     */
    private TextView currentTimeView;

    /**
     * Title label. playTrackAt and onStop clear it so that updatePlaybackUi sets the title again.
     */
    private TextView trackTitleView;

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Marks the track current on this playlist, then asks the service to play it by index. The
     * item comes from the adapter, so nothing is sent without an adapter item or a service.
     * Clearing trackTitleView makes the next updatePlaybackUi fetch the now-playing text again,
     * since that method sets the title only when the view is null. When the service is not bound
     * yet, the play intent is also used to bind it.
     */
    private void playTrackAt(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        AudioItem playItem;
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            playItem = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
        }
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The action and the class both come from the running service, so the intent goes to
            // that service's own class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // Look up the title view again on the next update
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(
                        intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * statusText is stored even without a view, so the text is still there for
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives; any other value
     * throws.
     */
    private String getSoundTypeName(int type) {
        int message = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                message = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                message = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(message);
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * False for a missing service or a null or empty name; otherwise checks for the file at the
     * service's cache path. It runs on CacheSyncTask's background thread.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    @Override
    public void onItemClick(int item) {
        // Ignore invalid positions
        if (item < 0) {
            return;
        }

        // A valid position goes to playTrackAt, which returns quietly when the adapter item or the
        // service is missing.
        playTrackAt(item);

        getEventName();
        getActivityTitleForAnalytics();
        // The play event is logged whether or not playback was requested.
        Analytics.logEvent("Radio", "Play", "Radio263555");
    }

    /**
     * Builds the long-press menu for one row, and each entry stores trackIndex as its item id so
     * onContextItemSelected knows the row. An invalid index leaves the menu empty. A null item
     * gives a generic header and no track info entry. The sound and share entries follow their
     * flags, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the chosen context action. The item id is the track index, so -1 marks an entry this
     * activity did not add, and it goes to the superclass. Every handled group returns true, even
     * when a check inside made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The track info request is started in onPrepareDialog
                        pendingTrack = audioItem;
                        showDialog(DIALOG_LOADING);
                    }
                }
                break;
            // Sound actions first need the write-settings grant and then storage permission. With
            // the grant the flow goes to requestRingtoneWithPermission; without it, to
            // requestWriteSettingsPermission, which resumes after the settings screen.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(MENU_GROUP_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(MENU_GROUP_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(MENU_GROUP_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, trackIndex);
                    }
                }
                break;
            // Shares the row as plain text; an item with neither title nor address falls back to
            // the station name.
            case MENU_GROUP_SHARE_ITEM:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningText = buildListeningToText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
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
            // Downloads the item and plays it when done. The play request is a PendingIntent for
            // AudioService carrying the index, playlist id, manager prefix, the title when
            // present, and a second PendingIntent that reloads the saved playlist. Each
            // PendingIntent gets a new code from RequestCodes.next(), because the platform reuses
            // a PendingIntent whose code and intent match and leaves extras out of that match.
            case MENU_GROUP_PLAY_PRELOAD_ITEM:
                if (playlist != null) {
                    AudioItem item2preload = playlist.getItem(trackIndex);
                    if (item2preload != null && item2preload.isDownloadable() && !item2preload.type.isLiveStream()) {
                        int autoplayCode = RequestCodes.next();
                        String autoPlayTitle = item2preload.title;
                        Intent autoPlayIntent =
                                new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio263555_PlaylistManager.getPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", autoPlayTitle);
                        }
                        Intent loadIntent = Radio263555_PlaylistManager.buildLoadIntent(this, "Radio263555_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, autoplayCode, autoPlayIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound, the call goes to it directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2preload.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item2preload.uri);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio263555");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // The same preload without autoplay; live streams and items that cannot be downloaded
            // are skipped.
            case MENU_GROUP_PRELOAD_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancels only through a bound service; nothing happens while it is unbound.
            case MENU_GROUP_REMOVE_PRELOAD_ITEM:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY_ITEM:
            case MENU_GROUP_ITEM:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263555");
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track.
            case MENU_GROUP_PAUSE_ITEM:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case MENU_GROUP_STOP_ITEM:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Stops playback of the row if it is the service's current track and resets its saved
            // progress to 0. For other rows only the progress is reset, which needs the cache
            // service. The list is redrawn when either happened.
            case MENU_GROUP_RESET_RESUME_ITEM:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or with a DELETE intent when it
            // is unbound.
            case MENU_GROUP_REMOVE_PRELOAD_AFTER_PLAY_ITEM:
                if (playlist != null) {
                    AudioItem item2dontPreload = playlist.getItem(trackIndex);
                    if (item2dontPreload != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item2dontPreload.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.delete(item2dontPreload.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263555_activity_title);
    }

    private int displayRotation = -1;

    /**
     * Builds the screen once per instance: controls, list, restored dialog and title state, the
     * launch autoplay index, and the playlist. An expandable playlist is loaded through the
     * manager and arrives by broadcast; a fixed one is built here from the resource arrays and
     * shown at once. The autoplay itself waits for onServiceConnected or refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio263555_activity_title);

        // The radio controls layout replaces the stub; NO_ID keeps the inflated root's own id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View realControls = controlsStub.inflate();
            if (realControls == null) {
                controlsStub.setVisibility(View.GONE);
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
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // setHasFixedSize tells RecyclerView that changes to its content do not resize the view,
        // which saves layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Keys must match those in onSaveInstanceState. A restored pendingTrack means an info
        // fetch was in flight, and configChange then makes the expandable load below use a maximum
        // age of 0.
        boolean configChange = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            configChange = pendingTrack != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The launch intent is read only on a fresh start, so a recreated activity does not repeat
        // the autoplay.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, an expandable list turns on the refresh action and loads the
        // saved copy. It uses a maximum age of 0 while dialog state is being restored, else
        // 1000*60*60*24 = 86,400,000 ms, one day. A fixed list is built here with the name,
        // source, shuffle from getPlayOrder, repeat off and this class as owner.
        if (!Radio263555_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio263555_track_types, R.array.Radio263555_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || configChange ? 0 : 1000 * 60 * 60 * 24);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio263555/radio_playlist_95";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio263555_track_files, R.array.Radio263555_track_titles, R.array.Radio263555_track_descriptions, R.array.Radio263555_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load that is already running will broadcast its result. On a fresh start the flags
            // are computed again; otherwise they came from the saved state. A running expansion
            // starts the refresh animation, which waits until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio263555_track_types, R.array.Radio263555_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio263555_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Load the content ad
        AdManager.loadContentAd(this, contentAdLayout);
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // With -1, applyToolbarColor takes its colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so a null field
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service holds this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore broadcasts unless the service is playing this activity's playlist
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // anything else.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                    // Preparing: show the title and the pause button, end any blinking and reset
                    // the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped: the seek bar is looked up again because onStop cleared it. The
                    // position resets, play shows, and the title is blanked unless it is already
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused: play shows and the time view starts blinking.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // The rows are redrawn after any state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION counts as 0 ms.
                if (seekBar != null) {
                    int milliSecs = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliSecs);
                    setTimeText(TimeFormatter.format(milliSecs));
                } else {
                    int milliSecs = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(milliSecs));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the shown title is not no_track. For example, a
                // NOW_PLAYING_TEXT_CHANGED that arrives with the old song after a stop keeps the
                // title empty.
                String title = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String title = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }
    /**
     * Index from the launch intent's AutoPlayTrack extra, -1 for none. It is played once, by
     * onServiceConnected or refreshPlaylistView, whichever finds both the playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start at track 0; onCreate sets it to false, and only the autoplay paths read it.
     */
    private boolean pendingAutoPlay;

    /**
     * Hands a newly loaded list to the service and keeps its position. If the service holds a list
     * that matches neither the field playlist nor, by isSamePlaylist, the new list, the service
     * keeps its own list. Otherwise the service's index is reused when the service list still has
     * its current item there; if not, the item is looked up in the new list by item, then by
     * address. Example: service index -1 with the current item at position 5 of the new list gives
     * setCurrentIndex(5).
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                // If the service list is different from our incoming list, check for matches
                if (!currentServicePlaylist.matches((Object) playlist)) {
                    // A different list entirely: return before setPlaylist and leave the service
                    // untouched.
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = currentServicePlaylist.getCurrentIndex();
                    // See if the current item of the service playlist is still at that index
                    if (newIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            newIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that does not fit the new list leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Take over the player state from the service
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list; it then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Results of playlist manager requests. LOADED and EXPANDED both replace the playlist, set
     * repeat to the saved mode, else off, and shuffle to getPlayOrder, and hand the list to the
     * service. Only LOADED saves it again, because expansion was asked to save through
     * SAVE_AFTER_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before playlist is replaced, because it asks whether the service holds
                // the old list or none; after the replacement the comparison would use the new
                // list.
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A missing REPEAT_MODE preference reads as OFF; a stored name must match a
                // RepeatMode constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Radio263555_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls and the paused blinker are refreshed, since isCurrentPlaylist
                    // now compares against the new list.
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from the resources instead
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Captured before the field changes, as for PLAYLIST_LOADED.
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Radio263555_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation ends even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action: it ends the refresh animation that
                // expandPlaylist started. A status name outside PlaylistStatus makes valueOf
                // throw.
                String pmStatus = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (pmStatus != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(pmStatus);
                    switch (plStatus) {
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
            final String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache records in line with the files on
     * disk and, while the audio service is known, with the playback state of its current item. It
     * returns whether any row needs redrawing. The activity's playlist and services are read once
     * at the start, and the loops stop when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute by the cache connection; the task reads the activity's fields through
         * it.
         */
        Radio263555 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            boolean needsUiUpdate = false;
            if (currentPlaylist != null && cacheService != null) {
                // Read once, so without a connection QUEUED items are not queued again during this
                // pass.
                boolean canDownload = NetworkState.isConnected();
                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean currentPlaylistMatchesService = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    // For another list the comparison uses AudioItem.empty(), and the checks below
                    // also require currentPlaylistMatchesService, so no row counts as current.
                    AudioItem serviceCurrentItem = currentPlaylistMatchesService ? service.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(serviceCurrentItem);
                            if (cacheService.contains(audioUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                                // A record marked downloaded loses the mark when its file is gone.
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(audioUri, false);
                                        needsUiUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED without the cached flag: set the flag when the
                                    // file exists, else reset the record to NONE.
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(audioUri, true);
                                    } else {
                                        cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    needsUiUpdate = true;
                                }
                                // oldState is read from the cacheItem object fetched above.
                                CacheItem.CacheState oldState = cacheItem.state;
                                // QUEUED downloads are queued again only while online, and only
                                // for downloadable items that are not live streams.
                                if (canDownload && oldState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylistMatchesService || !isCurrent)) {
                                    // Transient states are reset when the item is not the one playing
                                    cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                    needsUiUpdate = true;
                                }
                            }
                            if (currentPlaylistMatchesService && isCurrent) {
                                // Keep the cache state in step with the playback state of the current item
                                if (service.isPlaying()) {
                                    cacheService.setState(
                                            audioUri,
                                            service.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
                                    );
                                } else {
                                    // Neither playing nor paused: the record keeps its state, and
                                    // this row does not set needsUiUpdate.
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                }
                                needsUiUpdate = true;
                            }
                        }
                    }
                } else {
                    // The service is not running, only check the downloaded files
                    int size = currentPlaylist.size();
                    // Without the service only the file checks run. continue skips rows whose
                    // record already agrees with the disk, so needsUiUpdate is set only for rows
                    // that changed.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (cacheService.contains(audioUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(audioUri, true);
                                    } else {
                                        cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUiUpdate = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return needsUiUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistUpdated = (Boolean) result;
            // Redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && playlistUpdated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Set when the platform asks for state to keep across recreation; cleared in onPause.
     */
    private boolean configurationChanging;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Assigned in onCreate; refreshPlaylistView checks recyclerView for null, while other uses
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when the menu has not been built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers an animation start that was asked for before the menu existed. onCreateOptionsMenu
     * starts it then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the list comes through the manager from resource arrays that can be expanded; it
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isParentReachable() {
        boolean parentReachable = themeHelper.isReachable(this, THEME_NAME);
        return parentReachable;
    }

    /**
     * Builds each managed dialog once. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll; OK and cancel both
     * clear showingTrackInfo. Cancelling the loading dialog cancels the running fetch, clears the
     * pending item and removes the dialog, so the next request builds a new one. With no task
     * running, the cancel changes nothing here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            Radio263555.this.removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it fills the text and hides the heading, rule
     * and text of every empty section. For the loading dialog it starts the fetch that ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section shows only for a non-empty value. setTrackInfo clears
                    // artist, album and year, so those three stay hidden for items it fills.
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeaderLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistHeaderLine != null) {
                            artistHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistHeaderLine != null) {
                            artistHeaderLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeaderLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumHeaderLine != null) {
                            albumHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumHeaderLine != null) {
                            albumHeaderLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeaderLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearHeaderLine != null) {
                            yearHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearHeaderLine != null) {
                            yearHeaderLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeaderLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHeaderLine != null) {
                            shoutcastHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastHeaderLine != null) {
                            shoutcastHeaderLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeaderLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHeaderLine != null) {
                            descriptionHeaderLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the view is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the text height is
                                // known; only the description section restores the scroll.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionHeaderLine != null) {
                            descriptionHeaderLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case DIALOG_LOADING:
                // Live streams query stream info unless their address equals lastBadHtml; other
                // items read tags from an asset or from a remote file.
                final AudioItem finalTrack = pendingTrack;
                if (finalTrack != null) {
                    if (finalTrack.type.isLiveStream()) {
                        if (isNewBadHtml(finalTrack.uri)) {
                            pendingTrack = finalTrack;
                            // A failed query keeps the page in lastBadHtml (Radio263555DownloadListener).
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio263555DownloadListener(this, finalTrack));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{finalTrack.uri});
                        } else {
                            // An address that already failed is not queried again, and empty info
                            // goes straight to showTrackInfo.
                            showTrackInfo(finalTrack, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = finalTrack;
                        TrackInfoCallback callback = new Radio263555TrackInfoCallback(this, finalTrack);
                        // Asset items are read through a file descriptor from the app's assets;
                        // other non-live items are read by address.
                        if (finalTrack.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String assetPath = finalTrack.uri;
                                // Assets are opened from the playlist folder, or from the default
                                // folder when there is no playlist. Example: folder audio and uri
                                // song.mp3 open audio/song.mp3; an empty folder leaves the uri as
                                // it is.
                                String audioFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A file that cannot be opened ends the fetch with empty info
                                // instead of leaving the loading dialog up.
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(finalTrack, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{finalTrack.uri});
                        }
                    }
                } else {
                    // No track to load the info for
                    if (handler != null) {
                        // Nothing to fetch: the loading dialog is removed on a later turn of the
                        // main loop, after showDialog has finished showing it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOADING);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Applies a play order to this list and to the service's list, saves it as PLAYLIST_MODE for
     * getPlayOrder, and shows a toast when a message is given. commit writes the value before
     * returning.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode playerShuffleMode, String title) {
        if (playlist != null) {
            playlist.shuffleMode = playerShuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playerShuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playerShuffleMode.name());
                editor.commit();
            }
        }
        if (title != null && title.length() > 0) {
            showToast(title);
        }
    }

    /**
     * Sets the repeat mode on the service, on this list and in the REPEAT_MODE preference, which
     * PlaylistManagerReceiver applies to each reloaded list.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The share entry is pinned to the action bar or removed, according to displayShareButton. The
     * refresh entry is kept only when needRefreshAction is set, and an animation asked for earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (displayShareButton) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Without a menu item yet, the start is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu picks it up.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered start, so a menu built later does not animate.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, a device without a
     * phone radio, counts as absent.
     */
    private boolean hasTelephony() {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Android M the write-settings grant is implied, so the result there is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is asked again instead. If the grant is now held,
     * the stored request continues, but only when both pending values are set; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups for ringtone, notification and alarm. An empty
     * grantResults, which the platform delivers when the prompt was interrupted, counts as
     * refused. The pending request is cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean displayShareButton = true;

    /**
     * Returns true for handled entries. The shuffle entries leave handled false, so the superclass
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can restore
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263555");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text comes from the service's current track: its now-playing text unless
            // that is empty or no_track, plus the address when it is shareable. Without a service
            // track it comes from the playlist's current item, and when still empty from the
            // station name. Example: now-playing Song A with a shareable uri gives
            // listening_to(Song A), a space and the uri.
            case R.id.share:
                String listeningText = "";
                boolean haveService = audioService != null && audioService.hasCurrentTrack();
                if (haveService) {
                    // Use the now playing text if there is any, else the station name
                    String title = audioService.getNowPlayingText();
                    boolean haveTitle = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));
                    if (haveTitle) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                }
                if (!haveService && playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = buildListeningToText(audioItem);
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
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
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts an expansion. The manager's last playlist is seeded with a list built with no tracks
     * added but carrying name, source, modes and owner, and the EXPAND intent carries the resource
     * array ids and the file to save to. The answer comes as PLAYLIST_EXPANDED or ERROR, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio263555_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio263555/radio_playlist_95";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio263555_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263555_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263555_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263555_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263555_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263555_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, restores the scroll,
     * then runs a pending autoplay once both the list and the service exist. Autoplay starts only
     * when the service is stopped or paused on another list, so it does not interrupt playback;
     * the request is cleared either way. Without the service it stays pending for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263555);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No launch index and no request: return early; pendingAutoPlay is already false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under the AudioActivity file name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev513556.app519050.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * A saved PLAYLIST_MODE wins; otherwise this list's mode, then the service's, then SEQUENTIAL.
     * The saved name must be a ShuffleMode constant for valueOf.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        final Playlist.ShuffleMode DEFAULT_PLAY_ORDER = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode playerShuffleMode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            playerShuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (playerShuffleMode == null) {
            if (playlist != null) {
                playerShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playerShuffleMode = audioService.getShuffleMode();
            } else {
                playerShuffleMode = DEFAULT_PLAY_ORDER;
            }
        }
        return playerShuffleMode;
    }

    /**
     * The intent carries only the file name, so the list is handed to the manager through
     * setLastPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.action.SAVE", null, this, Radio263555_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263555_playlist.json");
        Radio263555_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0
     * when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIdx = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIdx);
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so refreshPlaylistView can return to the same row.
        saveListPosition();
        configurationChanging = false;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch colour of -1 leaves the controls background alone. The accent, -1 included, goes to
     * applyToolbarColor, where -1 means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Keys must match those read in onCreate. The dialog scroll is read from the live view only
     * while the info dialog is open; otherwise TrackInfoScrollY is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem trackInfo = pendingTrack;
        if (trackInfo != null) {
            outState.putParcelable("GettingTrackInfo", trackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers; onStop reverses each step. The null
     * and flag checks keep a repeated onStart from doing any step twice. The seek bar is looked up
     * again because onStop cleared it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The START intent binds with auto-create, and bindPending blocks a second bind until
        // onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent intent =
                    new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
            );

        }
        if (!cacheBound) {
            // The bindService result is kept, so a refused bind leaves cacheBound false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Register for intents from the audio service
            final IntentFilter svcFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            svcFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            svcFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            svcFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            svcFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, svcFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Register for intents from the ringtone service
            final IntentFilter ringtoneSetFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSetFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Register for intents from the playlist manager
            final IntentFilter pmFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.mivorio.dev513556.app519050.Radio263555.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
            }
        }
        // Shows the state with whatever service reference the activity holds; onServiceConnected
        // refreshes again when the new bind completes.
        updatePlaybackUi();
    }

    /**
     * Runs only while the service holds this list. The title is set only when trackTitleView is
     * null, that is, after onStop or playTrackAt cleared it. The progress loop is removed before
     * it is posted again, so repeated calls do not stack copies on the time view.
     */
    private void updatePlaybackUi() {
        // Show current playback state
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // If the title is not currently shown, show it
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int milliSecs = audioService.getPosition();
                if (milliSecs != -1) {
                    setTimeText(TimeFormatter.format(milliSecs));
                } else {
                    setTimeText("0:00");
                }
                // Restart timer
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Radio263555.this, contentAdLayout);
    }

    /**
     * True only when both the service and the list exist and isSamePlaylist matches them.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Control views, looked up on first use; seekBar is cleared in onStop and found again in
     * onStart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving, cancels
     * the cache pass, unbinds both services and unregisters the receivers. It then stops the
     * blinker and the progress loop, and drops the cached views and the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio263555_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // bindPending covers a bind that has not connected yet; bindService already registered the
        // connection, so it is unbound too.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next updatePlaybackUi sets the title again from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private int toolbarAccentColor = -536870913;


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return to an expandable list, refreshes the ad and reloads according to the manager's
     * stored status. EXPANDED expands again, and SAVED loads the file if it is at most a day old;
     * other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus pmStatus = Radio263555_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Cancels a running info fetch and clears the pending item and the blinker before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Created with the activity, so posts run on the thread that built it; showTrackInfo and
     * onPrepareDialog use it to reach that thread from callbacks.
     */
    private final Handler handler = new Handler();

    private static final String THEME_NAME = "material";

    /**
     * The running cache pass, cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Handles the control buttons. Play hands this list to the service and plays its current
     * index, or 0 without a list. Previous and next go to the service when it holds this list;
     * otherwise they only move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263555");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isCurrentPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Shuffle switches between SEQUENTIAL and SHUFFLE, starting from the current
                // order, and shows a toast.
                Playlist.ShuffleMode currentShuffleMode = getPlayOrder();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing list or mode
                // counts as OFF, so the first press picks ONE_TRACK.
                Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
}
