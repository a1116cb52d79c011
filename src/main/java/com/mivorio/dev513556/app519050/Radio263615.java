/*
 * Shows a list of radio tracks and live streams, plays them through a bound AudioService and
 * reconciles download state through a bound AudioCacheService. The playlist is either built from
 * resource arrays or loaded and expanded in the background by Radio263615_PlaylistManager. That
 * manager's local broadcasts replace the playlist field, hand the new playlist to the service and
 * redraw the list. Service callbacks, receivers and click handlers share the playlist,
 * audioService and cacheService fields, which fill in asynchronously. onStart binds both services
 * and registers three receivers, and onStop saves the playlist and undoes the binds and
 * registrations. Context menu groups select track info, sharing, downloads and setting a track as
 * a ringtone after permission checks.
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
import com.mivorio.dev513556.app519050.Playlist.PlaylistSource;
import com.mivorio.dev513556.app519050.Playlist.RepeatMode;
import com.mivorio.dev513556.app519050.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio263615 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Besides tagging, this string prefixes playlistFile, so the cached playlist is saved and
     * loaded under this activity's own file name.
     */
    private final static String TAG = "Radio263615";
    /**
     * Key in the activity's own preferences (getPreferences) for the first fully visible row.
     * saveListState writes it and restoreListPosition reads it back, with a default of 0.
     */
    private final static String PREF_LIST_INDEX = "listIndex";
    /**
     * Written by saveListState from the name of the playlist's playbackState, next to the current
     * track index, and only when a playlist exists at save time.
     */
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * File name handed to every PlaylistManager request made here: load, save, and the save that
     * follows an expansion.
     */
    private final static String playlistFile = TAG + "_playlist.json";

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private static boolean isFirstLaunch = true;

    /**
     * Kept so saveListState and restoreListPosition can read and set the list's scroll position.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop, so they only hear broadcasts sent within this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart registers only when the field is
     * null, and onStop unregisters it and nulls it, so a stop and start cycle never registers a
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private PlayerType themeSetting = PlayerType.STREAM;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. While it is null,
     * startRefreshAnimation records progressStartPending instead of expanding the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;


    /**
     * Last real palette swatch from onToolbarSwatchReady, used as the background of the bottom
     * controls.
     */
    private int toolbarSwatchColor;
    /**
     * Used as a station index rather than a color: -1 means unset, onCreate replaces it with
     * StationNames.getDefaultIndex, and it is later passed to StationNames.getName to build
     * fallback share text.
     */
    int defaultColor = -1;
    /**
     * Both values are overwritten by applyToolbarColor, which onCreate calls before any view is
     * tinted.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false, it removes
     * that item.
     */
    private boolean showShareInActionBar = true;
    private boolean needRefreshAction;   // Does the playlist need to be refreshed
    private boolean progressStartPending; // Should the progress icon be started if/when the action is ready
    /**
     * Result of Playlist.isExpandable on the track type and file arrays, carried across rotation
     * in the saved state. It selects background loading over building from resources, and it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of refreshTrackList or onServiceConnected first runs with both a
     * playlist and a service plays track 0, and that method clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * A sound request waiting on a permission step: type 1, 2 or 3 for ringtone, notification or
     * alarm, plus the list position. Both are -1 when nothing is pending and are reset after every
     * outcome.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    /**
     * Set by cacheConnection when the cache service binds and nulled in onStop. While it is null,
     * the context menu's download actions fall back to starting the service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * The running cache reconciliation, started on each cache bind and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoHolder cacheServiceHandle;

    /**
     * These four flags decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    /**
     * True while the track info dialog (id 2) is meant to be on screen. onPrepareDialog fills the
     * dialog's views only when this is set, and the flag survives rotation through the saved
     * state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied
     * through a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. A null or empty one hides its heading, divider and text in
     * onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as a Parcelable,
     * and on recreation a pending item counts as showing track info in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, cancelled by the progress dialog's cancel handler and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a stream whose uri equals this value skips a new lookup and shows its
     * title alone. It is saved and restored across rotation.
     */
    volatile String lastBadHtml;

    /**
     * Looked up lazily; updatePlayPauseButtons makes exactly one of play and pause visible.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * onStop and playTrack set this to null. updateNowPlayingUi sets the title only while it is
     * null, so nulling it forces the title to be rewritten from the service.
     */
    private TextView trackTitleView;    // Current track title view or null

    /**
     * Position from the launch intent's "AutoPlayTrack" extra, or -1 when the extra is absent;
     * consumed by refreshTrackList or onServiceConnected.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * True from a bindService call until onStop, so onStart does not bind again while a connection
     * is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives rotation,
     * and it is compared with the no_track text to decide whether to blank the title.
     */
    private String statusText;

    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Reposts itself every second while the service plays, so only one chain should run;
     * updateNowPlayingUi removes pending callbacks before posting a new one.
     */
    private Runnable progressUpdater;
    /**
     * Flipped on each blink tick, so the time label alternates between visible and hidden.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer;
    /**
     * Main-thread handler that moves lookup results and error toasts onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set by the connection callbacks. Together with bindRequested, it decides whether onStop must
     * call unbindService.
     */
    private boolean serviceBound = false;

    /**
     * A single toast is reused, so a new message replaces the one showing instead of queuing
     * behind it.
     */
    private Toast statusToast = null;

    /**
     * Taken from the binder on connection and only nulled in onDestroy, so after onStop it can
     * still hold the last service reference.
     */
    private AudioService audioService;

    public Radio263615() {
        super();

        // Each tick flips the time label's visibility, making it blink while playback is paused.
        // Nothing happens until the label has been looked up.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        // Shows the service position on the seek bar and time label, then reposts itself after
        // 1000 ms only while the service is playing. Pausing or stopping therefore ends the chain.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // -1 means the service has no position yet, so the label shows 0:00
                        // instead of a formatted time.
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
                        // Without a seek bar, only the time label is updated, and the repost is
                        // queued on that label instead.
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
    }

    /**
     * Builds share text of the form "title (album, artist, year)" from whichever fields are
     * present, appends the uri for remote items, and wraps the result with the listening_to
     * string. It returns an empty string when nothing is usable.
     */
    private String buildListeningText(AudioItem currentItem) {
        String uriString = "";

        if (currentItem != null) {
            String albumTitle = currentItem.title;
            if (albumTitle != null && albumTitle.length() > 0) {
                String albumName = currentItem.album;
                String artistName = currentItem.artist;
                String yearString = currentItem.year;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveYear = yearString != null && yearString.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    // Example: title "Song", an empty album, artist "Band" and year "1999" give
                    // "Song (Band, 1999)". With none of the three fields, the title stays bare.
                    uriString = albumTitle + " (";
                    if (haveAlbum) {
                        uriString += albumName;
                        if (haveArtist) {
                            uriString += ", " + artistName;
                        }
                        if (haveYear) {
                            uriString += ", " + yearString;
                        }
                    } else if (haveArtist) {
                        uriString += artistName;
                        if (haveYear) {
                            uriString += ", " + yearString;
                        }
                    } else if (haveYear) {
                        uriString += yearString;
                    }
                    uriString += ")";
                } else {
                    uriString = albumTitle;
                }
                // For remote items, the uri is appended after a space, so the shared text also
                // carries the stream address.
                if (currentItem.isRemote()) {
                    if (uriString.length() > 0) {
                        uriString += " ";
                    }
                    uriString += currentItem.uri;
                }
            } else {
                // With no title, the uri alone is used, or nothing at all when the uri is empty
                // too.
                String itemUriString = currentItem.uri;
                if (itemUriString != null && itemUriString.length() > 0) {
                    uriString = currentItem.uri;
                }
            }
        }

        // Empty text is returned unformatted so callers can detect it and fall back to the station
        // name.
        return uriString.length() > 0 ? getString(R.string.listening_to, uriString) : "";
    }

    /**
     * Second permission step for setting a sound, which needs WRITE_EXTERNAL_STORAGE. The sound
     * type doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and 3
     * back to ringtone, notification and alarm using the stored position.
     */
    private void setRingtoneWithPermission(int soundType, int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        // If the permission is already granted, the sound is set right away and the pending values
        // are cleared below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have the write external storage permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1, 2 or 3), which
                                        // matches the cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio263615.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button and any other button drop the request.
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio263615.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Maps the menu's codes 1, 2 and 3 onto RingtoneManager types; any other value sets
            // nothing.
            switch (soundType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts a LOAD request on the playlist manager for playlistFile, passing how old a saved copy
     * may be. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.action.LOAD",
                null,
                this,
                Radio263615_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", playlistFile);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(serviceIntent);
    }

    /**
     * Completion callback for stream lookups, which can run off the main thread. The task and
     * pending item are cleared first so the progress dialog's cancel handler finds nothing to
     * cancel. The UI work is posted to the handler.
     */
    // The steps of showing track info that Radio263615TrackInfoCallback and Radio263615ShowTrackInfoTask call.
    void clearTrackInfo() {
        // Drops only the task reference; prepareTrackInfo clears the pending item separately.
        trackInfoTask = null;
    }

    void prepareTrackInfo() {
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoViews() {
        // Resets the saved scroll so the next dialog opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * On the handler, builds the dialog texts, removes progress dialog 3 and shows track info
     * dialog 2. The dialog carries the station title, an optional song title and a five-line
     * status block.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed instance, so the next showDialog(3) builds a
                    // new progress dialog.
                    removeDialog(3);

                    // update UI
                    String shoutcastInfo = "";
                    // When result is null, or is the very object that StreamInfo.empty() returns,
                    // only the item title is shown and the status block stays empty.
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: title "Jazz FM" and song "Blue" give "Jazz FM", then a
                            // blank line, then "Blue".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. The block then lists current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line.
                        shoutcastInfo = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    // Streams supply no artist, album or year here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // views only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, then persists
     * it under PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty message skips the
     * toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        // persist the new mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call made right after sees the
                // new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode for the repeat mode. The service is told through
     * setRepeatMode, and the REPEAT_MODE key is read back when the playlist manager delivers a
     * playlist.
     */
    private void setRepeatMode(RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // persist the new mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Back presses
     * and outside taps reach the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                              Dialog.OnClickListener okListener,
                                              DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when playing is true and the service is playing this activity's playlist;
     * otherwise play shows. Example: while another activity's playlist plays, play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean flag = false;
        if ((playing == true) && isPlayingThisPlaylist()) {
            flag = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String trackHtml) {
        boolean ok = trackHtml != null && !trackHtml.equals(lastBadHtml);
        return ok;
    }

    /**
     * First permission step for setting a sound: it sends the user to the system's write settings
     * screen. The result returns to onActivityResult with code 50, which continues with the stored
     * type and position if the permission was granted.
     */
    private void requestSettingsPermission(int soundType, int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Scopes the settings screen to this app's package.
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    /**
     * Chooses the color for the bottom controls. -1 means there is no palette swatch, so the
     * toolbar theme's text color is used if such a theme exists; otherwise toolbarColor keeps its
     * previous value. The color then tints play, pause and stop, and colors the title and time
     * text.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            // Not using Palette colors, use the toolbar theme color if there is one
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                swatchColor = ThemeUtils.getTextColor(themeColor);
                toolbarColor = swatchColor;
            }
        } else {
            toolbarColor = swatchColor;
        }

        // toolbarTint is calculated color used for buttons shown in dark color toolbar
        toolbarTint = toolbarColor;
        // The tint starts as toolbarColor and, when a toolbar theme exists, becomes the theme's
        // accent color derived from it.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context midColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarTint = ThemeUtils.getAccentColor(midColor, toolbarColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape and replaces its color entirely.
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony. Each
     * failure shows a toast and stops. On success, SetRingtoneService does the work and reports
     * back through RINGTONE_SET or ERROR broadcasts. soundType here is a RingtoneManager type.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        boolean validPosition = playlist.isValidIndex(position);
        AudioItem item = validPosition ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notifications and alarms are still allowed on devices without a phone.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start an IntentService
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(serviceIntent);
    }

    /**
     * Looks the label up lazily and does nothing if the layout has no time label.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Makes position current, hands the whole playlist to the service and starts the service with
     * the PLAY action and TRACK_INDEX. The item is read from the list adapter, so recyclerView
     * must exist; without an adapter item or a service, nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the service
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Nulling the cached title view makes updateNowPlayingUi rewrite the title from the
            // service.
            trackTitleView = null;
            // Without a bound service, the UI update waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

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
     * Returns the display name for a RingtoneManager type. Every caller passes one of the three
     * constants; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. An empty
     * seed playlist carrying the name, modes and owner is first set as the manager's current
     * playlist. The filled result is saved to playlistFile and announced as PLAYLIST_EXPANDED,
     * where the spinner started here stops.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio263615_PlaylistManager.class);

        // Create a playlist with the current state but no items (since they will be created by expanding)
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same name as the resource-built playlist in onCreate.
        playlistBuilder.name = "Radio263615/radio_playlist_88";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();

        Playlist seedPlaylist = playlistBuilder.build();
        Radio263615_PlaylistManager.setCurrentPlaylist(seedPlaylist);

        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263615_track_files);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263615_track_titles);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263615_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263615_track_types);

        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", playlistFile);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter on first use, or swaps the playlist into the existing adapter. It
     * then restores the scroll position and consumes any pending auto-play. It does nothing before
     * onCreate has found the RecyclerView.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263615));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts active playback. Example: autoPlayTrackIndex 3 with
            // the service stopped plays track 3; either way, the index resets to -1 afterwards.
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean audioWasUp = audioService.isStopped();
                if (audioWasUp || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean audioWasUp = audioService.isStopped();
                if (audioWasUp || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both a playlist and a service exist, even if nothing was played.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the saved mode; without one, it falls back to the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            // See if the activity already has a playlist
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the saved first visible row, or to 0 if nothing was ever saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when no row is fully visible, together
     * with the playlist's state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is known and its playlist is the same playlist as this activity's,
     * as judged by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean flag = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return flag;
    }

    private boolean canWriteSettings() {
        // Decides whether the write settings step in requestSettingsPermission is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Before Android 6.0 the permission is granted at install time
        return true;
    }

    private boolean hasTelephony() {
        boolean hasIt = true;

        // Assumes telephony when the TelephonyManager service cannot be obtained.
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            // This will be PHONE_TYPE_NONE on devices that don't have telephony
            hasIt = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasIt;
    }

    /**
     * Only the fully mounted state counts; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Before the options menu exists, the request is remembered in progressStartPending and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not start
     * the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Leaves the label visible, since a blink could have stopped on its hidden phase. Nothing
     * happens until the label has been looked up.
     */
    private void stopTimeBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Returns the seek bar and time label to the start, looking the bar up again if onStop has
     * cleared it.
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
     * Does nothing unless the service plays this activity's playlist. It then shows the time,
     * restarts the progress chain while playing, sets the title only when the title view is not
     * cached, and syncs the play and pause buttons.
     */
    private void updateNowPlayingUi() {
        boolean canUpdateNowPlaying = audioService != null && isPlayingThisPlaylist();

        if (canUpdateNowPlaying) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1
                        ? TimeFormatter.format(position)
                        : "0:00";
                setCurrentTimeText(timeText);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing pending callbacks first keeps a single update chain running.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Brings the service's copy of a freshly loaded playlist in line with the service state
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service holds a playlist that neither matches the current one nor is the same
        // playlist as the new one, it is left alone and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is checked against its actual current item. If they
                    // disagree or the index is -1, the current item is looked up in the new
                    // playlist by item, then by uri. Example: a service index of 4 whose item is
                    // found at 2 in newPlaylist gives a current index of 2.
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
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the list reflects what
                // the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Connection to AudioService. On connect, it refreshes the now-playing UI, restarts blinking
     * when paused on this playlist, reconciles the two playlists and runs any pending auto-play.
     */
    private  ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Display whatever service playlist matches the stored playlist, if any
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. A service already holding the same
                // playlist keeps its instance, and the activity switches to that instance so both
                // share one object and its current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean videoPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (videoPlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Unlike refreshTrackList, auto-play here does not check the service state first.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null unless the service plays this activity's playlist, so seeks on this bar
        // cannot move another list's track.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound, it calls switchCache and then mergeCache with
     * two cache file names, and only afterwards starts a CacheSyncTask that reconciles cache
     * entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Radio263615_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio263615.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Background pass that brings the cache entries for the playlist's items in line with the
     * files on disk and with what the player is doing. The activity field must be set before
     * execute. The result says whether any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio263615 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean adapterChanged = false;
            // Reads the activity's playlist and services once at the start; later changes to those
            // fields do not affect this run.
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            if (currentPlaylist != null && cacheService != null) {
                // Queued downloads are only started while on Wi-Fi.
                boolean onWiFiNetwork = NetworkState.isWifi();

                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean playingThis = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // When another playlist is playing, the empty item makes sure no entry here
                    // counts as the current one.
                    AudioItem playingItem = playingThis ? player.getCurrentItem() : AudioItem.empty();

                    int size = currentPlaylist.size();
                    // isCancelled is checked on each item, so onStop's cancel ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isThisPlaying = item.matches(playingItem);

                        // Items without a cache record skip the reconciliation but can still have
                        // their play state marked below.
                        if (cacheService.contains(fromUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                            // An entry marked downloaded is cleared when its cached file name is
                            // empty or missing on disk.
                            if (cacheItem.cached) {
                                // A file counts as present only when it has a non-empty name and
                                // exists at the cache path.
                                boolean itemCanPlay = cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                boolean downloadNeeded = itemCanPlay;
                                if (downloadNeeded == false) {
                                    cacheService.setCached(fromUri, false);
                                    adapterChanged = true;
                                }
                            } else {
                                // check for cached item missing from file cache
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the cached flag is flagged cached
                                    // when its file exists; otherwise it is reset to NONE.
                                    boolean itemCanPlay = cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                    boolean playNow = itemCanPlay;
                                    if (playNow) {
                                        cacheService.setCached(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    adapterChanged = true;
                                }
                            }

                            CacheItem.CacheState oldState = cacheItem.state;
                            // A queued, downloadable, non-live item is handed to the download
                            // queue on Wi-Fi. An entry marked PLAYING or STREAMING that is not
                            // this playlist's current item becomes STOPPED.
                            if (onWiFiNetwork && oldState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.queueDownload(item.uri);
                                }
                            } else if ((oldState == CacheItem.CacheState.PLAYING
                                    || oldState == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !isThisPlaying)) {
                                // Example: track 2 still marked PLAYING after the player moved to
                                // track 3 becomes STOPPED here, and track 3 is marked below.
                                cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                adapterChanged = true;
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while playing, and
                        // PAUSED while paused.
                        if (playingThis && isThisPlaying) {
                            if (player.isPlaying()) {
                                cacheService.setState(fromUri, player.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                                adapterChanged = true;
                            } else if (player.isPaused()) {
                                cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                adapterChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cached flags are reconciled with the files;
                    // play states are left alone.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (cacheService.contains(fromUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                            boolean itemCanPlay = cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                            if (cacheItem.cached) {
                                if (itemCanPlay) {
                                    continue;
                                }
                                cacheService.setCached(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (itemCanPlay) {
                                    cacheService.setCached(fromUri, true);
                                } else {
                                    cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Every change in this branch marks the list for a redraw.
                            adapterChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return adapterChanged;
        }


        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a run that finished without cancellation and changed
            // something.
            Boolean adapterChanged = (Boolean)result;
            if (!isCancelled() && adapterChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Builds the screen, restores saved dialog and status state, then either starts a background
     * playlist load or builds the playlist from resources. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263615_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the playback controls into the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all route to onClick through this activity.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its items, which lets it skip layout
        // passes when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index used for fallback share text is fetched once.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        boolean wasShowingTrackInfo = false;
        // The keys here mirror onSaveInstanceState. A dialog that was showing, or a lookup that
        // was pending, sets wasShowingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowingTrackInfo = wasShowingTrackInfo || pendingTrackInfoItem != null;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play comes from the launch intent only on a fresh start, so a rotation does not
        // replay a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 stays off here; only an explicit AutoPlayTrack index plays.
        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing new is started.
        if (!Radio263615_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist has not been previously initialized
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio263615_track_types,
                    R.array.Radio263615_track_files);

            if (playlistExpandable) {
                // Keeps the refresh action in the options menu for expandable playlists.
                needRefreshAction = true;
                // Load the track list from a cached file, checking for an update
                long maxAge = 24 * 60 * 60 * 1000;
                if (wasShowingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                // maxAge is one day, 24*60*60*1000 = 86,400,000 ms. While track info is showing,
                // it drops to 0 before the call.
                loadPlaylist(maxAge);
            } else {
                // The playlist is built from the app resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // For a non-expandable playlist, the playlist is built synchronously and shown at
                // once.
                builder.name = "Radio263615/radio_playlist_88";
                Playlist.PlaylistBuilder playlistBuilder = builder.addTracks(this, R.array.Radio263615_track_files,
                        R.array.Radio263615_track_titles,
                        R.array.Radio263615_track_descriptions,
                        R.array.Radio263615_track_types);
                playlistBuilder.source = PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = RepeatMode.OFF;
                playlistBuilder.ownerClassName = this.getClass().getName();

                playlist = playlistBuilder.build();
                refreshTrackList();
            }
        } else {
            // On recreation, the expandable flag and refresh state come from the saved bundle, so
            // they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio263615_track_types,
                        R.array.Radio263615_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion already in progress; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it.
            if (Radio263615_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme color until a palette swatch arrives through onToolbarSwatchReady.
        applyToolbarColor(-1);
    }
    /**
     * Display rotation recorded in onCreate; -1 before that.
     */
    private int displayRotation = -1;


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // The bottom controls are recolored only for a real swatch, while applyToolbarColor runs
        // with the primary color either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(primaryColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached from here.
        return themeChecker.isReachable(this, "material");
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
        Analytics.logEvent("Radio", "Play", "Radio263615");
    }


    /**
     * Each added item's group id names the action, and its item id carries the list position,
     * which onContextItemSelected decodes. Example: the share entry for row 5 is group 4, id 5. An
     * invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone entry also needs telephony; notification and alarm entries do not.
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * Code 50 is the return from the write settings screen opened by requestSettingsPermission. If
     * the permission is now granted and a request is pending, the flow continues with the storage
     * permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    int type = pendingSoundType;
                    int position = pendingTrackIndex;
                    if (type != -1 && position != -1) {
                        setRingtoneWithPermission(type, position);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the bottom controls. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it plays this playlist; otherwise they only move the
     * playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always hands this activity's playlist to the service first, so
                // play switches the service to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Plays from the playlist's current index, or from 0 when there is no playlist.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263615");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(actionIntent);
            }
        } else if (id == R.id.prev) {
            boolean playingThis = isPlayingThisPlaylist();
            if (playingThis) {
                Intent actionIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(actionIntent);
            } else {
                boolean validItem = playlist != null;
                if (validItem) {
                    // Moving locally only marks a different row as current; nothing starts
                    // playing.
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
            boolean playingThis = isPlayingThisPlaylist();
            if (playingThis) {
                Intent actionIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(actionIntent);
            } else {
                boolean validItem = playlist != null;
                if (validItem) {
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
            // Reads the effective mode, preferences first, so the toggle flips whatever was last
            // saved.
            ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's
            // mode, or from OFF without one.
            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Decodes the position from the item id and the action from the group id set when the menu was
     * built. Items with id -1 and unknown groups go to the superclass; every handled item returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int menuGroup = menuItem.getGroupId();

        switch (menuGroup) {
            case 1: // ringtone
                // Sound groups 1 to 3 run the two permission steps in turn: write settings first,
                // then storage in setRingtoneWithPermission.
                if (canSetRingtone) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        // Permission is not granted
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification
                if (canSetNotificationSound) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm
                if (canSetAlarmSound) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // share
                if (canShare) {
                    AudioItem item = null;
                    Intent shareIntent = null;
                    String uriString = "";
                    boolean cantGetPlaylist = false;
                    boolean cantGetSelectedItem = false;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            uriString = buildListeningText(item);
                            // An item that yields no text falls back to the listening_to string
                            // with the default station name.
                            if (uriString.length() == 0) {
                                uriString = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, uriString);
                        } else {
                            cantGetSelectedItem = true;
                        }
                    } else {
                        cantGetPlaylist = true;
                    }
                    if (cantGetPlaylist) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else if (cantGetSelectedItem) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem pending = playlist.getItem(position);
                    if (pending != null) {
                        // Only records the item; the lookup starts when dialog 3 is prepared in
                        // onPrepareDialog.
                        pendingTrackInfoItem = pending;
                        showDialog(3);
                    }
                }
                break;
            case 11:    // Download
                if (playlist != null) {
                    AudioItem download = playlist.getItem(position);
                    if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct. With equal request codes and equivalent
                        // intents, PendingIntent.getService would return the same one.
                        int pendingIntentID = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = download.title;
                        // The PLAY intent carries the position, player type, playlist id, manager
                        // prefix, an optional title, and a PendingIntent that reloads
                        // playlistFile. It is then handed to the download as its autoplay intent.
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio263615_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio263615_PlaylistManager.createLoadIntent(this, playlistFile);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, pendingIntentID, playIntent, 0);
                        if (intent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by starting AudioCacheService with DOWNLOAD
                            // and the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(download.uri, false, true, intent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", download.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio263615");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:    // Queue Download
                if (playlist != null) {
                    AudioItem queue = playlist.getItem(position);
                    if (queue != null && queue.isDownloadable() && !queue.type.isLiveStream()) {
                        // Queues without autoplay; the unbound path starts DOWNLOAD with AUTOPLAY
                        // set to false.
                        if (cacheService != null) {
                            cacheService.queueDownload(queue.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", queue.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem cache = playlist.getItem(position);
                    if (cache != null) {
                        cacheService.cancelDownload(cache.uri);
                    }
                }
                break;
            case 14:    // Play Now
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263615");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist.
                    boolean validPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (validPosition) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent menuIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(menuIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean validPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (validPosition) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(actionIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    // Resets the saved progress to 0. For the row currently playing from this
                    // list, playback is stopped too; other rows only need a cache service.
                    boolean validPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (validPosition) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        update = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete From Cache
                if (playlist != null) {
                    AudioItem cacheServiceItem = playlist.getItem(position);
                    if (cacheServiceItem != null) {
                        // Deletes through the bound service, or by starting AudioCacheService with
                        // DELETE when unbound.
                        if (cacheService != null) {
                            cacheService.delete(cacheServiceItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", cacheServiceItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
     * during a lookup. Each is built once and cached until removeDialog, while onPrepareDialog
     * refreshes it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Dismissal by OK or cancel clears the flag, so the dialog is not
                                // reshown after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling only dismisses the dialog; the managed
                        // instance stays cached.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Inflates the menu, pins or removes share, and keeps refresh only when the playlist can be
     * refreshed. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareInActionBar) {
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
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean close = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                close = true;
                break;
            case R.id.share:

                // Launch the sharing UI so Android will present whatever third-party code the user wants to share with.

                String uriString = "";

                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder, and appends the uri of a remote current item. Otherwise it uses the
                // playlist's current item, and as a last resort the default station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        uriString = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (uriString.length() > 0) {
                            uriString += " ";
                        }
                        uriString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    uriString = buildListeningText(playlist.getCurrentItem());
                }
                if (uriString.length() == 0) {
                    String stationName = StationNames.getName(this, defaultColor);
                    uriString = getString(R.string.listening_to, stationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, uriString);
                startActivity(shareIntent);

                close = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshTrackList can restore it after
                // expansion.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263615");

                close = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                close = true;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle items do not set close, so super.onOptionsItemSelected also sees them.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    close = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    close = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    close = true;
                }
                break;

            default:
                break;
        }

        // An item handled here is consumed; otherwise the superclass decides.
        return close || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup, stops blinking and drops the service reference before the
        // activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position each time the activity leaves the foreground.
        saveListState();

        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections shows its heading, divider and text only when its text is
            // non-empty. Example: a stream shown by showTrackInfo has a title, a status block and
            // possibly a description, so artist, album and year are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text.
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
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup runs each time the progress dialog 3 is prepared. With nothing pending,
            // the dialog is removed with a toast through a post. showDialog calls show() right after this
            // method returns, so removing it here directly would still let it show.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Radio263615ErrorToast(this));
                }
                return;
            }
            // Streams go through StreamInfoTask unless the uri is null or equals lastBadHtml. In
            // that case, the dialog shows the title alone.
            boolean isStream = pendingItem.type.isLiveStream();
            if (isStream) {
                boolean useNewId = isNewHtml(pendingItem.uri);
                if (useNewId) {
                    pendingTrackInfoItem = pendingItem; // let onCancel know we're working on it
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio263615DownloadListener(this, pendingItem));
                    trackInfoTask = streamInfoTask; // let onCancel and showTrackInfo know
                    streamInfoTask.execute(pendingItem.uri);
                } else {    // allow our old data to be shown
                    showTrackInfo(pendingItem, StreamInfo.empty());
                }
            } else {
                pendingTrackInfoItem = pendingItem; // let onCancel know we're working on it
                // For non-stream items, assets are read through an AssetFileDescriptor and other
                // uris by RemoteTrackInfoTask; both report to a Radio263615TrackInfoCallback.
                TrackInfoCallback audioInfoHandler = new Radio263615TrackInfoCallback(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(audioInfoHandler);
                    trackInfoTask = assetTask; // let onCancel and showTrackInfo know
                    try {
                        AssetFileDescriptor aFD = null;
                        String remoteMp3 = pendingItem.uri;
                        // Example: folder "audio" and uri "t.mp3" open "audio/t.mp3"; a null or
                        // empty folder opens the uri as it is.
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        String remotePath = remoteMp3;
                        if (folder != null && !"".equals(folder)) {
                            remotePath = folder + "/" + remoteMp3;
                        }
                        aFD = getAssets().openFd(remotePath);

                        assetTask.execute(aFD);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and
                        // Radio263615ShowTrackInfoTask is posted for the item.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Radio263615ShowTrackInfoTask(this, pendingItem));
                        }
                    }
                } else {
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(audioInfoHandler);
                    trackInfoTask = remoteTask; // let onCancel and showTrackInfo know
                    remoteTask.execute(pendingItem.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone,
        // notification and alarm; a grant sets the sound for the stored position. The pending
        // values are cleared after any result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
        // a SAVED status reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio263615_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the dialog texts, flags and status text for onCreate; the pending item is saved
        // only when present.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate falls back to 0.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString( "StatusText", statusText );
    }

    @Override
    public void onStart() {
        // Reads the player type setting, binds the services again, registers the receivers and
        // refreshes the now-playing UI.
        super.onStart();

        themeSetting = PodcastPreferences.getPlayerType(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Bind to the audio service so the user can change tracks
        if (!serviceBound && !bindRequested) {
            // Binds with the START action and player type 3; bindRequested blocks a second bind
            // until onStop.
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(audioIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Takes bindService's return value, so the flag stays false if the bind could not be
            // made, and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track change and error broadcasts from
            // AudioService.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is still held; a fuller refresh follows in
        // onServiceConnected after a new bind.
        updateNowPlayingUi();
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR results while the activity is
     * started.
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
     * Handles playlist manager results. A loaded or expanded playlist replaces the playlist field,
     * takes the saved repeat and shuffle modes, is synced with the service and is shown. A missing
     * saved copy starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The audio service may already be playing this playlist
                boolean isServicePlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist comes back with the saved repeat mode, else OFF, and its
                // shuffle mode is taken from getPlaylistMode.
                RepeatMode cachedRepeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode cachedShuffleMode = getPlaylistMode();

                // isServicePlaying was computed against the old playlist before it is replaced. It
                // is also true when the service has no playlist at all.
                Playlist filledPlaylist = Radio263615_PlaylistManager.getCurrentPlaylist();
                if (filledPlaylist != null) {
                    playlist = filledPlaylist;
                    playlist.repeatMode = cachedRepeatMode;
                    playlist.shuffleMode = cachedShuffleMode;

                    // The service sync runs before the list refresh, so the list shows the
                    // service's current index and state.
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    // Saves the loaded playlist straight back to playlistFile.
                    savePlaylist();
                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // Blinking resumes when the loaded playlist is the one the service has paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinking();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is rebuilt from resources, and that
                // rebuild also saves it.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The audio service may already be playing this playlist
                boolean isServicePlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Handled like a load, except the playlist is not saved again here, since the
                // expansion already saves it. The spinner stops whether or not a playlist arrived.
                RepeatMode cachedRepeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode cachedShuffleMode = getPlaylistMode();

                Playlist filledPlaylist = Radio263615_PlaylistManager.getCurrentPlaylist();
                if (filledPlaylist != null) {
                    playlist = filledPlaylist;
                    playlist.repeatMode = cachedRepeatMode;
                    playlist.shuffleMode = cachedShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            //   ignore playlist saves
            } else if ("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status is not a PlaylistStatus name; only ERROR_EXPANDING
                // stops the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playReason = PlaylistStatus.valueOf(statusString);
                    switch (playReason) {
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

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is still saving or expanding. It then
        // cancels the cache sync, unbinds both services, unregisters the receivers, and stops the
        // timers and the spinner.
        super.onStop();

        if (playlistExpandable && !Radio263615_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        // bindRequested counts too, since a bind still waiting for onServiceConnected must also be
        // undone.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;    // onStart will see that it is null and register it again
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;    // onStart will see that it is null and register it again
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;    // onStart will see that it is null and register it again
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopTimeBlinking();

        // Cached views are dropped so that onStart and the lazy lookups find them again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Places the playlist in the manager's static holder first, then starts a SAVE of it to
     * playlistFile.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.Radio263615.PlaylistManager.action.SAVE",
                null,
                this,
                Radio263615_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", playlistFile);

        Radio263615_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts, ignoring all of them unless the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state string. Preparing shows the new
                // title and resets the time; Stopped resets and blanks a real title; Playing
                // refreshes; Paused starts blinking. The list is redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        // Blanks a real title but leaves the no_track placeholder as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position sets both the bar and the label, and is 0 when the extra is
                // missing.
                int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                }
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked when the
                // service is stopped while a real title is shown. Example: stopped with "Song"
                // shown, an incoming "Song" leaves the title empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR reaches the message branch; a TRACK_CHANGED broadcast makes no change
            // here.
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
