/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService, downloads them through a bound AudioCacheService, and follows both services
 * through local broadcasts. The playlist is either built at once from resource arrays or obtained
 * from Radio251617_PlaylistManager, which loads or expands it and answers by broadcast to
 * PlaylistManagerReceiver. A newly arrived playlist goes to the service through
 * syncAudioServicePlaylist, which keeps the track the service is on. onStart binds both services
 * and registers three receivers, onStop undoes all of it and saves an expandable playlist, and the
 * serviceBound and serviceBindPending flags keep binds from being duplicated. Ringtone actions
 * from the context menu pass through a write-settings step and then a storage-permission step,
 * held in permissionRequestCode and permissionTrackIndex, while track info runs through two
 * managed dialogs, a background task and nested callbacks that fill the dialog fields.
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * The activity is the click listener for the play, pause and stop buttons it wires in onCreate,
 * and through PlaylistAdapter it receives row clicks and builds each row's context menu.
 */
public class Radio251617 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    /**
     * Index handed to StationNames; it stays -1 until onCreate replaces it with
     * StationNames.getDefaultIndex, and both share paths read it to name the station when no track
     * text can be built.
     */
    int themeId = -1;

    // Playlist popup menu groups
    private static final int PLAYER_GROUP_RINGTONE = 1;
    /**
     * Group ids act as the action selector in onContextItemSelected, while each entry's item id
     * carries the track index, so every group value must stay distinct from the others.
     */
    private static final int PLAYER_GROUP_NOTIFICATION_SOUND = 2;
    private static final int PLAYER_GROUP_ALARM_SOUND = 3;
    private static final int PLAYER_GROUP_SHARE = 4;
    private static final int PLAYER_GROUP_TRACK_INFO = 6;
    private static final int CACHE_QUEUE_GROUP = 11;
    private static final int CACHE_GROUP = 12;
    private static final int CACHE_CANCEL_GROUP = 13;
    private final static int PLAYER_GROUP_PLAY = 14;
    private static final int PLAYER_GROUP_PLAY_EXPLICIT = 15;
    private final static int PLAYER_GROUP_PAUSE = 16;
    private final static int PLAYER_GROUP_STOP = 17;
    private static final int PLAYER_GROUP_PRIORITY = 18;
    private static final int CACHE_DELETE_GROUP = 19;

    // Permission request codes
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    /**
     * Each of these codes serves twice: as the ActivityCompat request code for the storage
     * permission, and as the type that setRingtoneWithPermission and onRequestPermissionsResult
     * map to RingtoneManager types 1, 2 and 4. MANAGE_WRITE_SETTINGS_REQUEST_CODE is kept apart
     * from them because it goes to startActivityForResult and comes back in onActivityResult.
     */
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * showDialog with either id builds the dialog once in onCreateDialog and calls onPrepareDialog
     * on every show; removeDialog discards the instance, so the next show builds it again.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    // Preference and bundle keys
    private final static String PLAYLIST_STATE_KEY = "playerState";
    /**
     * Bundle key for statusText. PLAYLIST_STATE_KEY is instead a key in the activity's own
     * preferences, written by saveScrollPosition.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * The pending ringtone request is shared by the permission dialogs, onRequestPermissionsResult
     * and onActivityResult. The type code and track index stay set while the user is away
     * answering a prompt, and -1 in both means no request is waiting.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Taken from the binder in audioConnection. Only onDestroy sets it back to null, so code
     * running between an unbind in onStop and the next connection still sees the last service
     * reference.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, so it can be true before onServiceConnected
     * has run and while cacheService is still null. The cache menu actions send service intents in
     * that case.
     */
    private boolean cacheServiceBound;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and then reused, so a new message replaces the shown text rather than
     * queuing another toast.
     */
    private Toast toast = null;

    // Track info fields
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are filled by showTrackInfo, TrackInfoCallback or
     * FallbackCallback and read by onPrepareDialog. onSaveInstanceState and onCreate carry them
     * across recreation under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context menu choice until a
     * callback or a cancel clears it. Finding it in the saved state makes onCreate treat track
     * info as being restored.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Text recorded by StreamInfoCallback.onError for error codes -3 and -1; hasChangedHtml
     * compares a stream URI with it to skip a repeat fetch. It is volatile, so a write made on one
     * thread is visible on another.
     */
    volatile String lastBadHtml;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It
     * decides whether onCreate loads from file, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a playlist and a service are present; refreshPlaylistView
     * and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options menu's refresh entry, or null while the menu is not built or has no refresh
     * entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh animation was asked for while refreshMenuItem was null, so
     * onCreateOptionsMenu can replay it. It is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is used up by
     * whichever of refreshPlaylistView and onServiceConnected first runs with both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by the playlist manager's result on load or
     * expand. onServiceConnected swaps in the service's own instance when both name the same
     * playlist, so the two then share one object.
     */
    private Playlist playlist;
    private TrackInfoHolder cacheHelper;

    /**
     * Looked up in onStart and set to null in onStop; progressUpdater and the receiver check it
     * for null before use.
     */
    private SeekBar seekBar;

    /**
     * Background reconciliation of cache states; cacheConnection starts it when the cache service
     * connects, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private TextView currentTimeView;
    /**
     * Cached view lookups. playTrack and onStop set trackTitleView to null, so the next
     * updatePlaybackUi fetches the now-playing text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Overwritten by applyToolbarColor, which onCreate calls with Color.WHITE.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last non-white toolbar swatch color; it becomes the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * True only between onServiceConnected and either onStop or a disconnect; playTrack binds
     * again while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set from the bind request, or a disconnect, until the service connects or onStop unbinds.
     */
    private boolean serviceBindPending = false;
    /**
     * Each receiver is non-null while it is registered with broadcastManager: onStart registers
     * those that are null, and onStop unregisters each one and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved in the
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility, showing it when blinkOn is true. The
            // paths that stop the blinker set the view visible again themselves.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. Track
     * info results go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Feature switches for the context menu. onCreateContextMenu adds an entry only when its flag
     * is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean alarmSoundEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share action is pinned in the toolbar; when false, the share item is removed
     * from the options menu.
     */
    private boolean shareActionVisible = true;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the share text. Example: title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)", and a stream adds " " plus its URI. With no title the URI alone is used, and
     * with neither the result is empty. A non-empty result goes through listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(title);
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Inside the parentheses the order is album, artist, year, joined by ", ".
                // Example: album "LP", artist "Band" and year "1999" give "Song (LP, Band, 1999)",
                // and year alone gives "Song (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    sb.append(" (");
                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveArtist) {
                        sb.append(artist);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                }

                // sb already holds at least the title here, so a shareable URI is always preceded
                // by a space.
                if (item.hasShareableUri()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
                result = sb.toString();
            } else {
                // With no title, a non-empty URI is used bare, with no parentheses.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * From Android M the write-settings right is granted per app on a system screen, so
     * Settings.System.canWrite is asked; on older versions it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Radio251617.this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * The pending type and track are stored first, because the answer comes back in
     * onActivityResult after the system settings screen closes. Any button but OK, or cancelling
     * the dialog, drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        permissionRequestCode = type;
        permissionTrackIndex = track;
        final int message = R.string.write_settings_permission_request;
        final String text = getString(message);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this package, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(text, listener, cancelListener);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back presses
     * and taps outside the dialog go to the cancel listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step after write settings. It checks the storage permission and either asks for it,
     * with a rationale dialog first when the system says one should be shown, or sets the sound at
     * once. The type doubles as the request code, so onRequestPermissionsResult knows which sound
     * to set.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        int code;

        boolean isPermissionGranted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        if (!isPermissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final int message = R.string.file_save_permission_request;
                final String text = getString(message);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which equals type unless the pending
                                // request was cleared in the meantime.
                                ActivityCompat.requestPermissions(Radio251617.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(text, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request code to a RingtoneManager type: 1 stays 1 (TYPE_RINGTONE), 2 stays
            // 2 (TYPE_NOTIFICATION), and 3 becomes 4 (TYPE_ALARM), which are the values
            // getRingtoneTypeName accepts.
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    code = 1;
                    setRingtoneFromItem(trackIndex, code);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    code = 2;
                    setRingtoneFromItem(trackIndex, code);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    code = 4;
                    setRingtoneFromItem(trackIndex, code);
                    break;
                default:
                    break;
            }

            // Only this direct path clears the pending request here; the request paths leave it
            // for the result callbacks to clear.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks Radio251617_PlaylistManager to read the saved JSON playlist, passing maxAge in
     * milliseconds. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.action.LOAD", null,
                this, Radio251617_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251617_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a stream info fetch by clearing the task and the pending item. The UI work is posted to
     * handler, so the progress dialog is removed and the info dialog shown on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String description = "";
                    if (info != null) {
                        // StreamInfo.empty() is compared by identity; it is the marker passed when
                        // the fetch was skipped, and then only the item's title is shown, with no
                        // status text.
                        if (info == StreamInfo.empty()) {
                            trackInfoTitle = item.title;
                        } else {
                            // Example: item title "Station" and song "Tune" give the title
                            // "Station", a blank line, then "Tune". The description lists online
                            // status, current and unique listeners, peak, maximum and bitrate, one
                            // per line.
                            String newline = System.getProperty("line.separator");
                            StringBuilder sb = new StringBuilder();
                            String name = info.getSongTitle();
                            if (name.length() > 0) {
                                sb.append(item.title);
                                sb.append(newline);
                                sb.append(newline);
                                sb.append(name);
                                trackInfoTitle = sb.toString();
                                sb.setLength(0);
                            } else {
                                trackInfoTitle = item.title;
                            }
                            int online = info.status;
                            if (online != 0) {
                                sb.append(getString(R.string.metadata_status_online));
                            } else {
                                sb.append(getString(R.string.metadata_status_offline));
                            }
                            sb.append(newline);
                            int current = info.currentListeners;
                            int unique = info.uniqueListeners;
                            int peak = info.peakListeners;
                            int max = info.maxListeners;
                            int bitrate = info.bitrate;
                            String line = getString(R.string.metadata_current_listeners, current, unique);
                            sb.append(line);
                            sb.append(newline);
                            line = getString(R.string.metadata_peak_listeners, peak);
                            sb.append(line);
                            sb.append(newline);
                            line = getString(R.string.metadata_max_listeners, max);
                            sb.append(line);
                            sb.append(newline);
                            line = getString(R.string.metadata_bitrate, bitrate);
                            sb.append(line);
                            description = sb.toString();
                        }
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream info has no artist, album or year, so the empty values make
                    // onPrepareDialog hide those sections.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for null or for a value equal to lastBadHtml, true otherwise. Example: if
     * lastBadHtml equals a stream's URI, a request for that stream gets false, and onPrepareDialog
     * shows StreamInfo.empty() without fetching.
     */
    private boolean hasChangedHtml(String html) {
        boolean result = false;
        if (html != null) {
            String prev = lastBadHtml;
            if (!html.equals(prev)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Writes the shuffle mode to three places: the activity playlist, the service's playlist and
     * the PLAYLIST_MODE preference. getPlaylistMode reads the preference before anything else, so
     * the choice outlives both playlists. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    /**
     * Same three-way write as setPlaylistMode, except the service is told through setRepeatMode
     * and the preference key is REPEAT_MODE. PlaylistManagerReceiver applies that preference to
     * every newly loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Null or empty messages are dropped, which is how mode changes made from the options menu,
     * passing null, stay silent.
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
     * Play and pause are shown one at a time. Pause is shown only when state is true and the
     * service is on this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean state) {
        boolean show = state && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Color.WHITE means no usable palette color, so the accent is taken from the toolbar theme's
     * text color; with no toolbar theme the accent keeps its earlier value. The secondary color is
     * then asked of the toolbar theme, with the accent passed along.
     */
    private void applyToolbarColor(int paletteColor) {
        if (paletteColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                paletteColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = paletteColor;
            }
        } else {
            accentColor = paletteColor;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        // Tints play, pause and stop and colors the title and time texts with the accent; views
        // missing from the layout are skipped.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts at true, so a device with no TelephonyManager is still treated as a phone; only
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else; callers pass 1, 2 or 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is non-null and not a live stream, and, for ringtones only, that the device has
     * telephony. Each failed check shows a long toast. On success SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int clickedTrack, int ringtoneType) {
        boolean canSaveFiles = isExternalStorageMounted();
        if (canSaveFiles) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(clickedTrack)) {
                    item = playlist.getItem(clickedTrack);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Radio251617.this,
                                text,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the phone ringtone needs telephony; notification and alarm
                    // sounds work on any device.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Radio251617.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    } else {
                        Toast.makeText(Radio251617.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio251617.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio251617.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Radio251617.this,
                    text,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(status);

        return result;
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Marks the track current, hands the playlist to the service and sends the play intent through
     * startService, so playback starts even before binding finishes. Without a binding it also
     * binds with the same intent, and the UI refresh waits for onServiceConnected; with one it
     * refreshes at once.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        // The item comes from the adapter; if the adapter has no item here, nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, Radio251617.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", which);

            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The playlist object is handed over through a static before the service starts, since the
     * intent carries only the file name. The PLAYLIST_SAVED answer needs no UI change.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.action.SAVE", null, Radio251617.this, Radio251617_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251617_playlist.json");
        Radio251617_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the playlist manager. A bare
     * playlist carrying the name, shuffle mode and owner goes through the static, the arrays
     * travel as resource ids, and the intent asks for a save after expanding. The
     * PLAYLIST_EXPANDED or ERROR_EXPANDING answer stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio251617_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio251617/radio_playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio251617_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251617_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251617_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251617_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251617_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251617_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is remembered in refreshAnimating, and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Named preferences holding the shuffle and repeat modes. The scroll and playback position
     * live apart, in getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Resolves the shuffle mode in order: saved preference, activity playlist, service, then
     * SEQUENTIAL. Example: with no saved value and no playlist but a connected service, the
     * service's mode is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, saving NO_POSITION (nothing fully visible) as 0. With a
     * playlist it also stores the playback state name and current index. Nothing is written before
     * onCreate has made the layout manager.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString(PLAYLIST_STATE_KEY, state);
                        int playlistPosition = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playlistPosition);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251617_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();

        String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Asks the shared static checker about the fixed name "material".
     */
    @Override
    protected boolean isParentReachable() {
        String name = "material";
        return parentChecker.isReachable(this, name);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Deliberately empty
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The request codes are the ringtone types stored by setRingtoneWithPermission. On a grant the
     * sound is set for the stored track index, mapped to RingtoneManager types 1, 2 and 4. A
     * denial, or an empty result array such as an interrupted request gives, sets nothing. The
     * pending request is cleared for every code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        int type = 0;

        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = 1;
                    setRingtoneFromItem(permissionTrackIndex, type);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = 2;
                    setRingtoneFromItem(permissionTrackIndex, type);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = 4;
                    setRingtoneFromItem(permissionTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Back from the system write-settings screen: if the right is now held and a request is
     * pending, the flow resumes at the storage-permission step; otherwise the pending request is
     * dropped. super still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service's playlist is the same playlist as the one shown. Most UI updates
     * and the service receiver check this first, so playback of another playlist leaves this
     * screen alone.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioServicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the adapter on the first call and afterwards swaps its playlist, then restores the
     * scroll position. With both a playlist and a service it may start one pending autoplay: the
     * requested track, or else track 0 when autoPlayFirst is set.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio251617);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist == null) {
            return;
        } else if (audioService == null) {
            return;
        }

        // A requested track is played only while the service is stopped, or paused on another
        // playlist, so it does not stop something already playing. Either way the request is used
        // up.
        if (autoPlayTrack >= 0) {
            // Example: autoPlayTrack 2 with the service paused on another playlist plays track 2.
            // Paused on this playlist, it plays nothing, yet autoPlayTrack still becomes -1.
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }   else if (!autoPlayFirst) {
            return;
        }   else {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        // Reached after either autoplay branch, so a requested track also cancels a pending
        // play-first request.
        autoPlayFirst = false;
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is on
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist already matches the shown one, its position needs no
                // carrying over. Otherwise the service is left untouched if it holds a different
                // playlist; for the same playlist, the new list's current index is found.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by URI. Example: an index of -1 with the current item at 5 in
                    // the new list gives 5. The result is applied only if isValidIndex accepts it.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state. It is then given to the
                // service, even when the service had no playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, time and buttons only while the service is on this playlist, and a position
     * of -1 shows "0:00". While playing, progressUpdater is scheduled one second ahead. Earlier
     * posts are removed first, so only one tick chain runs on the time view.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int playbackPosition = audioService.getPosition();
            String currentTime = playbackPosition != -1 ? TimeFormatter.format(playbackPosition) : "0:00";
            setCurrentTimeText(currentTime);

            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        boolean state = audioService.isPlaying();
        updatePlayPauseButtons(state);
    }

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null while the service is on another playlist, so dragging the bar then has no
        // service to seek.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Each tick reads the position, moves the seek bar if there is one and updates the time text,
     * showing "0:00" for -1. It posts itself again one second later only while playing, so the
     * chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int playbackPosition = -1;
                if (seekBar != null) {
                    playbackPosition = audioService.getPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        String time = TimeFormatter.format(playbackPosition);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    playbackPosition = audioService.getPosition();
                    if (playbackPosition != -1) {
                        String time = TimeFormatter.format(playbackPosition);
                        setCurrentTimeText(time);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the next tick is posted on the time view, the view
                        // that onStop removes progressUpdater from.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect the cache service first switches to the shared audio_cache.dat and then merges
     * this activity's Radio251617_cache.dat into it. Only after that does CacheSyncTask reconcile
     * cache states with the playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Radio251617_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio251617.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * On connect the UI is refreshed, and the blinker starts if the service is paused on this
     * playlist. Then ownership of the playlist is settled and any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            serviceBindPending = false;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Inside this block the local playlist is the service's, while
            // Radio251617.this.playlist is the activity field.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // The service already has control of the playlist
                    if (Radio251617.this.playlist.isSamePlaylist(playlist)) {
                        Radio251617.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The UI owns the playlist
                    audioService.setPlaylist(Radio251617.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshPlaylistView, this autoplay does not check the service's state.
                // The requests are cleared so refreshPlaylistView won't act on them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Marks a bind as pending, so onStart does not bind again while the system reconnects,
            // while onStop still unbinds.
            serviceBound = false;
            serviceBindPending = true;
        }
    };

    /**
     * statusText is kept even if the view cannot be found.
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

    /**
     * Negative indices are ignored; otherwise the row's track plays and a Radio/Play event is
     * logged.
     */
    @Override
    public void onItemClick(int which) {
        if (which < 0) {
            return;
        }

        playTrack(which);

        // Analytics
        String eventName = getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio251617");
    }

    /**
     * Each entry's item id is the track index and its group is the action. Track info needs a
     * non-null item, the ringtone entry also needs telephony, and an invalid index leaves the menu
     * empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Added before the flagged entries, so track info heads the menu.
                menu.add(PLAYER_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Is this a phone?
            boolean hasTelephony = hasTelephony();
            if (ringtoneEnabled
                    && hasTelephony) {
                menu.add(PLAYER_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(PLAYER_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(PLAYER_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(PLAYER_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index (onCreateContextMenu adds each entry with the index
        // as its id), and the group id picks the action. An id of -1 is passed to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case PLAYER_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                        }
                    }
                    break;
                case PLAYER_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, id);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, id);
                        }
                    }
                    break;
                case PLAYER_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, id);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, id);
                        }
                    }
                    break;
                case PLAYER_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            // The share text comes from the track; when buildListeningText gives
                            // nothing, it falls back to the station name from StationNames.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    String name = StationNames.getName(this, themeId);
                                    text = getString(R.string.listening_to, name);
                                }

                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case PLAYER_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored first because onPrepareDialog for the progress
                            // dialog reads pendingItem to start the fetch.
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case CACHE_QUEUE_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Two PendingIntents are made. One plays this track on
                                    // AudioService with the playlist id and manager prefix; the
                                    // other reloads the saved playlist file. Each takes its own
                                    // RequestCodes value, so the system keeps them apart. The play
                                    // one goes to the cache service with the download, either
                                    // through the bound service or inside an AUTOPLAY download
                                    // intent.
                                    int requestCode = RequestCodes.next();
                                    Playlist cachePlaylist = playlist;
                                    String title = audioItem.title;
                                    String action = "com.mivorio.dev513556.app519050.audio.action.PLAY";
                                    Intent audioServiceIntent = new Intent(action, null, this, AudioService.class);
                                    audioServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", id);
                                    audioServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                                    if (cachePlaylist != null) {
                                        audioServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", cachePlaylist.id);
                                    }
                                    audioServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio251617_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        audioServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio251617_PlaylistManager.createLoadIntent(this, "Radio251617_playlist.json");
                                    PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                    audioServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", loadPending);
                                    PendingIntent pending = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                                    if (pending != null) {
                                        if (cacheService != null) {
                                            boolean quiet = false;
                                            boolean rebuild = true;
                                            cacheService.download(audioItem.uri, quiet, rebuild, pending);
                                        } else {
                                            String cacheAction = "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD";
                                            Intent cacheIntent = new Intent(cacheAction, null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pending);
                                            startService(cacheIntent);
                                        }

                                        // Analytics
                                        String eventName = getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Radio251617");
                                    } else {
                                        Toast.makeText(Radio251617.this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case CACHE_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Download without autoplay: the bound service queues it;
                                    // otherwise a DOWNLOAD intent starts the cache service with
                                    // AUTOPLAY false.
                                    if (cacheService == null) {
                                        String action = "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD";
                                        Intent cacheIntent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    } else {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case CACHE_CANCEL_GROUP: {
                    // Cancelling needs the bound service; without one this choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case CACHE_DELETE_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletion works whether or not the service is bound, using a DELETE
                            // intent when it is not.
                            if (cacheService == null) {
                                String action = "com.mivorio.dev513556.app519050.AudioCache.action.DELETE";
                                Intent cacheIntent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.delete(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                case PLAYER_GROUP_PLAY:
                // Both play groups start the chosen track the same way and log the same event.
                case PLAYER_GROUP_PLAY_EXPLICIT: {
                    playTrack(id);
                    // Analytics
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio251617");
                }
                break;
                case PLAYER_GROUP_PAUSE:
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track.
                    if (audioService != null) {
                        boolean canPause = false;
                        if (playlist != null) {
                            Playlist audioServicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(audioServicePlaylist)) {
                                boolean validIndex = playlist.isCurrentIndex(id);
                                if (validIndex) {
                                    canPause = true;
                                }
                            }
                        }
                        if (canPause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, Radio251617.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                case PLAYER_GROUP_STOP:
                    if (audioService != null) {
                        boolean canStop = false;
                        if (playlist != null) {
                            Playlist audioServicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(audioServicePlaylist)) {
                                boolean validIndex = playlist.isCurrentIndex(id);
                                if (validIndex) {
                                    canStop = true;
                                }
                            }
                        }
                        if (canStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, Radio251617.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                case PLAYER_GROUP_PRIORITY: {
                    boolean updateView = false;
                    // For the current track of the playing playlist, playback stops and the cache
                    // progress is reset to 0. For any other row only the progress is reset, which
                    // needs the bound cache service. The list redraws when either happened.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                String uri = playlist.getUri(id);
                                cacheService.setProgress(uri, 0);
                            }
                            updateView = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(id);
                            cacheService.setProgress(uri, 0);
                            updateView = true;
                        }
                        if (updateView) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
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

        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Share is pinned to the toolbar or removed, and the refresh item is kept only when the
     * playlist is expandable. An animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns result or super's answer, so items this switch marks false, the shuffle ones
     * included, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);

                result = false;
                break;
            // Shows the no_current_track message in every case.
            case R.id.goto_current_track:
                Toast.makeText(Radio251617.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                // Analytics
                String eventName = getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251617");

                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, Radio251617.this, audioService.getClass());

                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                String text = "";
                // Share text priority: the service's now-playing text (skipped when it equals the
                // no_track string) plus a shareable URI, else the current playlist item through
                // buildListeningText, else the station name. Example: now playing "Song" with a
                // shareable URI gives listening_to("Song"), a space and the URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildListeningText(currentItem);
                }
                if (text.length() == 0) {
                    String name = StationNames.getName(this, themeId);
                    text = getString(R.string.listening_to, name);
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);

                result = true;
                break;
            default:
                result = false;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Routes control-bar clicks. Play, pause and stop go to the service as intents. Prev and next
     * also go to the service when it is on this playlist; otherwise they only move this playlist's
     * current track and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, Radio251617.this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist.
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    // Analytics
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio251617");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, Radio251617.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, Radio251617.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, Radio251617.this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio251617.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, Radio251617.this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.next(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio251617.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Flips the effective shuffle mode from getPlaylistMode and shows a toast with the
                // new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, message);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode; a missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A white background means no swatch, so the controls bar keeps its color. The palette color
     * still goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int paletteColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            // Use the controls background to show the color
            LinearLayout control = (LinearLayout)findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(paletteColor);
    }

    /**
     * Inflates the controls, wires the views and restores saved state, then obtains a playlist. An
     * expandable playlist is loaded from file, or left to the playlist manager when it is already
     * busy; any other playlist is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251617_activity_title);
        // The stub must be inflated before the play, pause and stop lookups below, because those
        // buttons come from radio_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID makes the inflated root keep the id its layout
            // gives it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        if (seekBarView != null) {
            // The listener goes on the view found here, while the seekBar field is filled only in
            // onStart.
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only while still -1, so a value already chosen is kept.
        if (themeId == -1) {
            themeId = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info, refresh and status state that onSaveInstanceState wrote under
        // the same keys. A saved pendingItem alone also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
        // not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Only build the playlist here if the playlist manager isn't already loading or expanding it
        if (!Radio251617_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio251617_track_types, R.array.Radio251617_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day, and drops to 0 when track info was
                // showing or being fetched.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // shuffle from getPlaylistMode and repeat OFF, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio251617/radio_playlist_2";
                builder = builder.addTracks(this,
                        R.array.Radio251617_track_files, R.array.Radio251617_track_titles,
                        R.array.Radio251617_track_descriptions, R.array.Radio251617_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist. Here the expandable
            // flags are set only on a fresh start, and the refresh animation starts if the manager
            // is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio251617_track_types, R.array.Radio251617_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio251617_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Captures the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE makes applyToolbarColor derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a palette color.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView and clears showingTrackInfo on OK
     * or cancel. Cancelling the progress dialog stops a running task, clears the pending item and
     * removes the dialog, so a later request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
                        }).create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every show of a managed dialog. For the info dialog it fills the title and shows
     * each of artist, album, year, trackInfoShoutcast and description only when non-empty. For the
     * progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // post defers the saved scroll offset until the view has been laid out
                            // with the new description.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case GET_TRACK_INFO_DIALOG_ID:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream info unless hasChangedHtml says this URI last
                    // failed. In that case the dialog shows the item alone through
                    // StreamInfo.empty().
                    if (item.type.isLiveStream()) {
                        String uri = item.uri;
                        if (hasChangedHtml(uri)) {
                            pendingItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(Radio251617.this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(Radio251617.this, item);
                        // Assets are opened under the playlist folder, or under
                        // Playlist.DEFAULT_AUDIO_FOLDER when there is no playlist. Example: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty folder leaves the
                        // uri unchanged.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = Radio251617.this.getAssets().openFd(uri);
                                task.execute(fd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears through
                                // FallbackCallback, showing only the item's title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new FallbackCallback(Radio251617.this, item));
                                }
                            }
                        } else {
                            // Other files are read by RemoteTrackInfoTask from the item's URI.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, a toast says the track info could not be got.
                    handler.post(new NoItemCallback(Radio251617.this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back under the same keys. The scroll
     * offset is read only while the info dialog is showing; otherwise no offset is stored and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Stored only while a fetch is in progress, so onCreate can tell a running fetch from
            // an idle state.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    /**
     * The flag is set before asking the superclass, and onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        Object superRanci = super.onRetainCustomNonConfigurationInstance();

        return superRanci;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable playlist is refreshed on return: EXPANDED status expands again, SAVED
     * reloads the file with a one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio251617_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * and registers three local receivers; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            String action = "com.mivorio.dev513556.app519050.audio.action.START";
            Intent intent = new Intent(action, null, Radio251617.this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag is bindService's return, which is true as soon as the bind request is
            // accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this process.
        if (audioServiceReceiver == null) {
            // Register to receive state messages
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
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
            // Register to receive ringtone messages
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Register to receive playlist messages
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService outlives onStop, so this refresh can use the last connected service before
        // the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache task, unbinds both services, unregisters the receivers, stops blinking and
     * progress ticks with the time left visible, and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If not already saving, overwrite the existing playlist file
        if (playlistExpandable && !Radio251617_PlaylistManager.isSavingOrExpanding(this)) {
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

        // A pending bind is unbound too, since bindService registered the connection before it
        // connected.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        // Stopping also clears refreshAnimating, so the animation is not replayed when the menu is
        // rebuilt.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track info task and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Shows a live stream's status once StreamInfoTask has it; a failed read keeps the html.
    static final class StreamInfoCallback implements StreamInfoTask.DownloadListener {
        private final Radio251617 activity;
        private final AudioItem item;

        StreamInfoCallback(Radio251617 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Only error codes -3 and -1 record html in lastBadHtml, which hasChangedHtml later
         * compares with a stream URI.
         */
        @Override
        public void onError(String html, int code) {
            if (code == -3 || code == -1) {
                activity.lastBadHtml = html;
            }
        }

        /**
         * Hands the result to showTrackInfo, which posts the dialog work to the activity's
         * handler.
         */
        @Override
        public void onStreamInfo(StreamInfo info) {
            activity.showTrackInfo(item, info);
        }
    }

    // Shows a file's tags; a null info shows the dialog with empty artist, album and year.
    static final class TrackInfoCallback implements com.mivorio.dev513556.app519050.TrackInfoCallback {
        private final Radio251617 activity;
        private final AudioItem item;

        TrackInfoCallback(Radio251617 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fills the info dialog from the file tags. Title and description come from the item;
         * artist, album and year come from info, or are empty when it is null; the stream text is
         * empty. It then clears the fetch state and shows the info dialog.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            Radio251617 radio = activity;
            radio.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingItem = null;
            radio.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    // Shows only the item's own title and description, when its asset could not be opened.
    static final class FallbackCallback implements Runnable {
        private final Radio251617 activity;
        private final AudioItem item;

        FallbackCallback(Radio251617 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Sets the same dialog fields TrackInfoCallback sets for a null info; onPrepareDialog
         * posts it through the handler.
         */
        @Override
        public void run() {
            Radio251617 radio = activity;
            radio.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            radio.trackInfoTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    // Tells that there is no item to show track info for.
    static final class NoItemCallback implements Runnable {
        private final Radio251617 activity;

        NoItemCallback(Radio251617 activity) {
            this.activity = activity;
        }

        /**
         * Removes the progress dialog and shows the unable_to_get_track_info toast.
         */
        @Override
        public void run() {
            activity.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // Receives UI-relevant broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped while the service is on another playlist; otherwise the
            // controls are updated according to the action.
            String intentType = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(intentType)) {
                String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum name, and valueOf turns it back, throwing on a
                // name it does not know.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows pause, stops blinking, and resets the seek bar and time to
                    // 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which also starts the progress
                        // ticks.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets position and buttons and clears the title unless it shows the
                    // no_track text. Example: a title of "Song" becomes empty, while no_track
                    // stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change, so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(intentType)) {
                // The position extra defaults to 0; it moves the seek bar, when there is one, and
                // the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentType)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, non-empty text becomes
                // empty unless the title shows no_track. Example: stopped with title "Song", an
                // incoming "Other" blanks the title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(intentType)) {
                // Nothing to update
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(intentType)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the shown
     * one, takes the saved repeat mode and the current shuffle mode, is synced with the service
     * and displayed. NOT_LOADED falls back to expanding, and an expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentType = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentType)) {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds the one shown until now, and in that case the new object is
                // given to the service below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist starts with the saved repeat mode, else off, and the current
                // shuffle mode, whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the playlist over through a static; a null result leaves the
                // shown playlist in place.
                Playlist tempPlaylist = Radio251617_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);
                    // Update the activity UI
                    refreshPlaylistView();

                    // Overwrite the existing file on disk
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Then the controls are refreshed, and the blinker restarts if the service is
                    // paused on this playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentType)) {
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentType)) {
                // Handled like PLAYLIST_LOADED, except the playlist is not saved here, because the
                // expand request asked the manager to save after expanding. The refresh animation
                // stops whether or not a playlist arrived.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tempPlaylist = Radio251617_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);
                    // Update the activity UI
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentType)) {
                // Nothing to update
            } else if ("com.mivorio.dev513556.app519050.Radio251617.PlaylistManager.broadcast.ERROR".equals(intentType)) {
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // Only ERROR_EXPANDING has an effect; valueOf throws on a status name it does
                    // not know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentType = intent.getAction();

            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(intentType)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(intentType);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache entry off the main thread and reports whether anything
     * changed. With an audio service it also re-queues QUEUED downloads when online, moves PLAYING
     * or STREAMING entries that are not the service's item to STOPPED, and marks the service's
     * current item STREAMING, PLAYING or PAUSED. Without a service, only the offline file checks
     * run.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and
         * services once at the start.
         */
        Radio251617 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cache = activity.cacheService;
            if (currentPlaylist != null && cache != null) {
                boolean connected = NetworkState.isConnected();
                final AudioService service = activity.audioService;
                if (service != null) {
                    // playlistChanged is true when the service is on this playlist. playingItem
                    // only counts together with it, so the AudioItem.empty() placeholder never
                    // marks a row.
                    boolean playlistChanged = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem servicePlaylistItem = playlistChanged ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so the cancel in onStop ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean playingItem = item.matches(servicePlaylistItem);
                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            // keepOffline is kept only with a named cache file that exists. A
                            // DOWNLOADED item turns into keepOffline under the same condition, and
                            // is reset to NONE otherwise.
                            if (cacheItem.cached) {
                                // Example: an item marked cached whose file "a.dat" is missing
                                // from the cache path is set to not cached, and this counts as a
                                // change.
                                boolean offlineSatisfied = cache != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(cache.getCachePath(cacheItem.fileName)).exists();
                                if (!offlineSatisfied) {
                                    boolean offline = false;
                                    cache.setCached(uri, offline);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean offlineSatisfied = cache != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(cache.getCachePath(cacheItem.fileName)).exists();
                                if (offlineSatisfied) {
                                    boolean offline = true;
                                    cache.setCached(uri, offline);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // QUEUED downloads are re-queued only while the network is connected
                            // and the item is a downloadable, non-live track.
                            if (connected && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.queueDownload(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playlistChanged || !playingItem)) {
                                cache.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs whether or not the cache knew the URI, so the current item is
                        // marked even without an entry; a service that is neither playing nor
                        // paused marks nothing.
                        if (playlistChanged && playingItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cache.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (service.isPaused()) {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the offline file checks run; QUEUED, PLAYING
                    // and STREAMING states are left as they are.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean offlineSatisfied = cache != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(cache.getCachePath(cacheItem.fileName)).exists();
                                if (!offlineSatisfied) {
                                    boolean offline = false;
                                    cache.setCached(uri, offline);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean offlineSatisfied = cache != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(cache.getCachePath(cacheItem.fileName)).exists();
                                if (offlineSatisfied) {
                                    boolean offline = true;
                                    cache.setCached(uri, offline);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
            // Deliberately empty
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed) {
                RecyclerView view = activity.recyclerView;
                if (view != null) {
                    RecyclerView.Adapter adapter = view.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
