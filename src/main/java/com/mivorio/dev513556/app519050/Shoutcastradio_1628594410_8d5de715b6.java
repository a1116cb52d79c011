/*
 * Runs a radio station screen: it builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and controls playback through a bound AudioService while a bound AudioCacheService
 * keeps download records in step with files on disk. Playlists arrive from the playlist manager
 * service as local broadcasts and are stored in the playlist field. From there refreshList hands
 * them to the adapter and mergePlaylist hands them to the audio service. Playback state flows back
 * through AudioServiceReceiver broadcasts and a once-per-second position poll that update the
 * play, pause, seek and time views. Bindings and receivers exist only between onStart and onStop,
 * so audioService and audioCacheService must be treated as possibly null or stale. A per-row
 * context menu offers track info, sharing, and setting a ringtone, notification or alarm sound
 * behind storage and write-settings permission steps.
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * context menus, so PlaylistAdapter calls back into onItemClick and onCreateContextMenu defined
 * here.
 */
public class Shoutcastradio_1628594410_8d5de715b6 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A value of -1 means unset; onCreate replaces it with StationNames' default index, which the
     * share fallbacks later use to name the station.
     */
    int themeId = -1;

    /**
     * Last text written to the title view. It is saved across recreation, and it is compared with
     * the no_track string to decide whether a stop or a late now-playing broadcast clears the
     * title.
     */
    private String statusText;
    private int themeColor;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * When true, the first track is played once both the playlist and the service are present.
     * onCreate sets it false, and refreshList or onServiceConnected clear it after acting on it.
     */
    private boolean playFirstOnLoad;

    private Playlist playlist;
    private AudioCacheService audioCacheService;

    /**
     * Track position read from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * It is consumed once, by whichever of refreshList or onServiceConnected first runs with both
     * the playlist and the service present.
     */
    private int autoPlayTrackIndex = -1;

    private static boolean sEnabled = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private AudioService audioService;

    /**
     * Rotation of the default display read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * marks a bind in flight, so onStart does not bind twice, and onStop unbinds when either flag
     * is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the boolean returned by bindService, so it is true as soon as the bind is accepted,
     * before cacheServiceConnection's callback runs.
     */
    private boolean cacheBound;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean retainingConfig;
    private static MivorioActivity.ParentChecker sParentHelper = new MivorioActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the ringtone codes 1 to 3 that go through requestPermissions.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Together with pendingRingtoneType, this carries a ringtone request across the permission
     * dialogs: a request code from 1 to 3 and, in practice, the playlist position. Both go back to
     * -1 once the request runs, is refused or is cancelled, and onActivityResult only resumes the
     * request when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyThemeColor overwrites it, and keeps its previous
     * value when a white swatch meets a missing toolbar theme.
     */
    private int primaryColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    /**
     * Set when the refresh indicator was requested before the menu existed; onCreateOptionsMenu
     * starts the indicator once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate which context menu entries are added and which are acted on. Ringtone,
     * notification and alarm start disabled, and share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resources can be expanded by the playlist manager. It decides between
     * loading and saving the JSON playlist through the manager and building the list directly from
     * resources.
     */
    private boolean playlistExpandable;

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run on
     * that thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoHolder cacheSession;

    /**
     * White is treated as having no swatch: the primary color then comes from the toolbar theme's
     * text color when that theme attribute resolves, and otherwise keeps its previous value. Any
     * other color is used as given. toolbarColor starts equal to the primary color and is replaced
     * by the themed accent color when a toolbar theme exists. For example, rawColor 0xFF336699
     * becomes primaryColor, and the play, pause and stop icons and the title and time texts are
     * all tinted with it.
     */
    private void applyThemeColor(int rawColor) {
        if (rawColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = rawColor;
        }
        toolbarColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView button;
        // Any of these views may be absent from the inflated controls layout, so every lookup is
        // null-checked before it is tinted.
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved PLAYLIST_MODE, then the loaded playlist's mode, then the
     * service's mode, then SEQUENTIAL. valueOf throws IllegalArgumentException when the saved name
     * matches no constant.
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
     * Builds an empty playlist descriptor with the shared name, the current shuffle mode and
     * repeat OFF, and sets it as the manager's current playlist. It then starts the manager's
     * EXPAND action with the resource arrays that fill it. The result arrives as PLAYLIST_EXPANDED
     * or ERROR in PlaylistManagerReceiver, and either one ends the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same name is used when onCreate builds the list directly from resources.
        builder.name = "Shoutcastradio_1628594410_8d5de715b6/radio_playlist_44";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628594410_8d5de715b6_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628594410_8d5de715b6_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628594410_8d5de715b6_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628594410_8d5de715b6_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628594410_8d5de715b6_playlist.json");
        // Asks the manager to also write the expanded list to the JSON file named above, which
        // startPlaylistLoad later reads.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. With both the playlist and the service present it may start
     * playback: a pending autoplay index takes priority over playFirstOnLoad, and either request
     * is consumed here so it cannot fire again. Without the service nothing is consumed, which
     * leaves the requests for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1628594410_8d5de715b6);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Autoplay starts a track when the service is stopped, or when it is paused on a
                // different list. A paused session of this same list is left paused.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared even when no track was started, so a later refresh does not start it
                // again.
                autoPlayTrackIndex = -1;
            } else {
                if (!playFirstOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Reads the per-activity preferences written by saveScrollPosition, scrolling to row 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playlist's playback state name and current index. commit writes synchronously, so
     * the values are on disk before the caller continues.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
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
     * Before API 23 (M) this access is granted at install, so only M and later consult
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the pending request, then asks the user to confirm before opening the system
     * write-settings screen for this package. The outcome returns through onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST. Cancel, back or any other button clears the pending pair,
     * so nothing resumes. Callers pass the row position as type.
     */
    private void requestWriteSettings(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens this app's own entry on the write-settings
                        // screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    case Dialog.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on a
     * device with no cellular radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for TYPE_RINGTONE the device has phone service. Each failure
     * shows its own toast. Only when all checks pass is SetRingtoneService started with the item,
     * the playlist folder and the type; its result comes back as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode both to this screen's list and to the service's list, which may be a
     * different object, and then persists it so getPlaylistMode returns it later. A null or empty
     * description shows no toast, which is how the menu entries call it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than by writing to
     * its playlist. The saved REPEAT_MODE is applied to every list that PlaylistManagerReceiver
     * loads or expands.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Builds share text for one item. With a title, the result is the title, then any non-empty
     * artist, album and year in parentheses separated by commas, then the URI when the item
     * reports a shareable URI. Without a title, the bare URI is used. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)", wrapped in the listening_to
     * string. The result is "" when there is no title and no URI, which lets callers fall back to
     * the station name.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String trackTitle = item.title;
            String trackUrl = item.uri;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String song = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    song += " (";
                    if (hasArtist) {
                        song += artist;
                        if (hasAlbum) {
                            song += ", " + album;
                        }
                        if (hasYear) {
                            song += ", " + year;
                        }
                    } else if (hasAlbum) {
                        song += album;
                        if (hasYear) {
                            song += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            song += year;
                        }
                    }
                    song += ")";
                }
                if (item.hasShareableUri()) {
                    if (song.length() > 0) {
                        song += " ";
                    }
                    song += trackUrl;
                }
                message = song;
            } else if (trackUrl != null && trackUrl.length() > 0) {
                message = item.uri;
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Null or empty text shows nothing; otherwise the single shared toast is created on first use
     * and then refilled.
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
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Restored in onCreate and saved in onSaveInstanceState under the LastBad7Html key. Being
     * volatile, a write from one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URI that differs from lastBadHtml. When a live stream's URI fails this
     * test, onPrepareDialog skips the fetch and shows empty stream info.
     */
    private boolean isNewHtml(String htmlString) {
        return (htmlString != null && !htmlString.equals(lastBadHtml));
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by the button constant. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is rejected.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws, so
     * callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Second stage of a ringtone request, reached once write-settings access exists. Without
     * storage permission it either shows an explanation first, when the platform says a rationale
     * is due, or requests directly. The request code 1 to 3 goes to requestPermissions so
     * onRequestPermissionsResult knows the sound type, while the position waits in
     * pendingRingtoneType. With permission already held, the sound is set immediately and the
     * pending pair is cleared.
     */
    private void startRingtoneSetup(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which stays set until this button or a
                                // cancel runs.
                                ActivityCompat.requestPermissions(Shoutcastradio_1628594410_8d5de715b6.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            case Dialog.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1..3 stand for ringtone, notification sound and alarm sound
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Resumes the request saved by startRingtoneSetup, using pendingRingtoneType as the track
     * position. A denied result does nothing, and so does an empty one, which the platform returns
     * when the request was interrupted. The pending pair is cleared for every code, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * resultCode is not used: access is checked again with canWriteSettings. If access is now
     * granted and a request is pending, the flow moves on to the storage permission step;
     * otherwise the pending request is dropped. The superclass still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    startRingtoneSetup(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Scroll offset of the track info dialog's description. It is saved while the dialog shows and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Running fetch for the info dialog. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. While non-null it is saved in the bundle, and onCreate
     * then loads the playlist with a zero max age.
     */
    AudioItem gettingTrackItem;

    /**
     * True while the info dialog should show. onPrepareDialog fills the dialog only when it is
     * set, and OK or cancel clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Flipped on each blink tick; the current value decides whether the time view is shown or
     * hidden on that tick.
     */
    private boolean titleVisible;

    /**
     * Each tick toggles the time view's visibility. Every place that stops the blinking also sets
     * the view visible, so it is not left hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility((View.INVISIBLE));
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * This is called from task callbacks, so the dialog work is posted to the UI handler. Task and
     * item are cleared first so a later save does not resume a finished request.
     */
    // The steps of showing a file's tags that Shoutcastradio_1628594410_8d5de715b6_TrackInfoCallback and Shoutcastradio_1628594410_8d5de715b6_ShowTrackInfoTask call.
    static void clearTrackInfo(Shoutcastradio_1628594410_8d5de715b6 activity) {
        // Once this is null, cancelling the progress dialog or destroying the activity no longer
        // cancels a task.
        activity.trackInfoTask = null;
    }

    /**
     * With no item left, onSaveInstanceState stops saving it and a recreated activity does not
     * load with a zero max age for it.
     */
    static void prepareTrackInfoDialog(Shoutcastradio_1628594410_8d5de715b6 activity) {
        activity.gettingTrackItem = null;
    }

    /**
     * The next info dialog starts scrolled to the top.
     */
    static void bindTrackInfoFields(Shoutcastradio_1628594410_8d5de715b6 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Clears the task and item on the calling thread, then posts the dialog work. The posted step
     * removes the progress dialog, fills the fields that onPrepareDialog reads, and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {

        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String streamInfo = "";
                    // Without stream info, either null or the empty instance, only the item title
                    // is shown and the stream section stays empty, which hides it. Otherwise the
                    // song title goes below the item title after a blank line, and the status,
                    // current and unique listeners, peak, maximum and bitrate lines form the
                    // stream section. A status of 0 reads as offline, and any other value as
                    // online.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? audioItem.title + nl + nl + info.getSongTitle()
                                : audioItem.title;
                        streamInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        streamInfo += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        streamInfo += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        streamInfo += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        streamInfo += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = streamInfo;

                    // Artist, album and year are emptied so their rows hide; only the description
                    // is taken from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog reuses the dialog built once by onCreateDialog, and
                    // onPrepareDialog copies these fields into it on every show.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The binder holds a reference to the service, which becomes audioService. After the controls
     * catch up, blinking restarts if this screen's list is paused. The lists are then reconciled:
     * a service with no list gets this one, and a service already on the same list keeps its own
     * object, which this screen and the adapter adopt. Finally a pending autoplay index, or else
     * playFirstOnLoad, starts a track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            bindRequested = false;

            updatePlaybackUi();

            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    // Adopting the service's instance shares its current index and playback state
                    // with this screen instead of overwriting them.
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // recyclerView is assigned in onCreate, before onStart binds, and onCreate
                    // would already have failed had it been null.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            bindRequested = true;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // The seek listener receives the service only while this screen's list is the one
            // loaded in it; otherwise it receives null.
            return isPlaybackActive() ? audioService : null;
        }
    };

    /**
     * On connect it asks the service to switch to audio_cache.dat and merge in this screen's own
     * cache file, then starts a CacheSyncTask that checks the cache records against the files on
     * disk and the player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1628594410_8d5de715b6_cache.dat");
            // onStop cancels this task, and the loops check isCancelled before each row.
            syncTask = new CacheSyncTask();
            syncTask.activity = Shoutcastradio_1628594410_8d5de715b6.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Walks the playlist off the UI thread and corrects each cache record against the file system
     * and, when bound, the player's state. It returns whether anything changed so onPostExecute
     * can redraw the list. The activity comes from a field set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1628594410_8d5de715b6 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            // There are two loops: with a player bound, each row also gets its play state updated;
            // without one, only the file checks run.
            if (currentPlaylist != null && cacheService != null) {
                boolean wifiAvail = NetworkState.isWifi();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem current = samePlaylist
                            ? player.getCurrentItem()
                            : AudioItem.empty();

                    int items = currentPlaylist.size();
                    for (int i = 0; i < items && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (cacheService.contains(url)) {
                                CacheItem ref = cacheService.getCacheItem(url);
                                // A record flagged cached whose file is gone is unflagged. A
                                // DOWNLOADED record is flagged cached if its file exists and reset
                                // to NONE otherwise. Either outcome counts as a change.
                                if (ref.cached) {
                                    boolean fileExists = isFileCached(cacheService, ref.fileName);
                                    if (!fileExists) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (ref.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isFileCached(cacheService, ref.fileName);
                                    if (fileExists) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ref.state;
                                // QUEUED rows are queued for download again only on Wi-Fi, and
                                // only when they are downloadable and not live streams.
                                if (wifiAvail && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row the player is not on,
                                    // including every row when the player holds another list,
                                    // becomes STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache held a record for the URL. The
                            // current row becomes STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other player state leaves it as it was.
                            if (samePlaylist && isCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int items = currentPlaylist.size();
                    for (int i = 0; i < items && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)) {
                                CacheItem ref = cacheService.getCacheItem(url);
                                if (ref.cached) {
                                    boolean fileExists = isFileCached(cacheService, ref.fileName);
                                    if (!fileExists) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (ref.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isFileCached(cacheService, ref.fileName);
                                    if (fileExists) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when enable is true and this screen's
     * list is the service's list, and play in every other case.
     */
    private void updatePlayPauseButtons(boolean enable) {
        boolean showPause = enable && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Shared check for the receivers, the seek listener and the controls: the service is bound and
     * holds the same list as this screen. While unbound it is false, so playback updates stop
     * until reconnection.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Cached view lookups. trackTitleView and seekBar are cleared in onStop (and trackTitleView
     * also in playTrack) and looked up again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText before showing it, so the value is kept even when the view is
     * missing and is saved on recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Handles the audio service's broadcasts, but every one is ignored while this screen's list is
     * not the service's list, so another screen's playback does not show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // A missing state extra or an unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Playing and Preparing stop the blinking and force the time view visible,
                    // because a blink tick may have left it hidden.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets the seek bar and time to zero and clears the title, unless
                    // the title already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused starts the blinking; the position poll ends on its own because it
                    // only reposts while isPlaying is true.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // and zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every row is redrawn so the per-row play state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is used directly as seek progress and formatted for the time
                // view; without a seek bar only the text is updated.
                int pos = -1;
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track string. Non-empty text that arrives while the
                // service is stopped and the title shows something other than no_track is blanked,
                // so a late title does not reappear after a stop.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns playlist manager results into screen state. LOADED and EXPANDED both adopt the
     * manager's current playlist, reapply the saved repeat and shuffle modes, merge it with the
     * service and refresh the list; LOADED also saves it back and refreshes the play controls.
     * NOT_LOADED falls back to expanding from resources, and EXPANDED or an expand error ends the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActive is computed before playlist is replaced, so it compares the service's
                // list with this screen's previous list. The new list goes to the service when the
                // service had no list or was on that previous list.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist activePlaylist = Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current index and playback state into
                    // the new list when both describe the same playlist.
                    mergePlaylist(playlist);
                    refreshList();
                    // Writing the list back also sets it as the manager's current playlist.
                    savePlaylist();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not load the JSON file, so the list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist activePlaylist = Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name; of the statuses, only
                    // ERROR_EXPANDING has any effect here.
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * The options menu's refresh item. It is null until the menu is built and again whenever the
     * refresh action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists,
     * progressWhenReady records the request, and onCreateOptionsMenu calls back here once the item
     * is available.
     */
    private void startRefreshAnimation() {
        boolean startLater = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startLater = true;
        }
        progressWhenReady = startLater;
    }

    /**
     * Also clears any recorded request, so a menu built later does not start the indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Pulls state from the service for this screen's list only: the formatted position, with -1
     * shown as 0:00, and the play or pause button. While playing it reschedules progressUpdater
     * one second out, removing any pending post first so only one poll loop runs.
     */
    private void updatePlaybackUi() {

        if (audioService == null || !isPlaybackActive()) {
            return;
        }
        int currentPosition;
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                // The title is written here only when the view has not been looked up since
                // onCreate, onStop or playTrack cleared it.
                setTrackTitle(audioService.getNowPlayingText());
            }
            currentPosition = audioService.getPosition();
            String time = currentPosition != -1
                    ? TimeFormatter.format(currentPosition)
                    : "0:00";
            setTimeText(time);
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Poll that runs once per second while the service plays. It reposts itself on the seek bar
     * when present, else on the time view, and ends on the first tick where isPlaying is false. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int currentTime;
                if (seekBar != null) {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons and seek bar are looked up,
     * and the RecyclerView and its layout manager exist before refreshList can run. Saved state
     * restores the dialog fields, title and refresh flags, while a fresh launch reads the autoplay
     * index. The playlist is then built directly or requested from the manager, unless the manager
     * is already busy, in which case only the refresh flags and indicator are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1628594410_8d5de715b6_activity_title);

        // The radio controls layout replaces the stub. With NO_ID the inflated view keeps the id
        // from its own layout instead of taking one from the stub, and when nothing is returned
        // the stub is hidden.
        ViewStub racast_controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (racast_controlsStub != null) {
            racast_controlsStub.setLayoutResource(R.layout.radio_controls);
            racast_controlsStub.setInflatedId(View.NO_ID);
            View result = racast_controlsStub.inflate();
            if (result == null) {
                racast_controlsStub.setVisibility(View.GONE);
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
        // The field is also looked up again in onStart, because onStop clears it.
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only -1 before the first creation; an already chosen station index is kept.
        if (themeId == -1) {
            themeId = StationNames.getDefaultIndex(this);
        }

        boolean resumePosition = false;
        // When a saved gettingTrackItem shows an info fetch was pending, resumePosition makes the
        // playlist load accept no age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                resumePosition = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch honours AutoPlayTrack; after recreation the index stays -1, so
        // recreation does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast delivers the list.
        if (!Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628594410_8d5de715b6_track_types, R.array.Shoutcastradio_1628594410_8d5de715b6_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 ms when the info dialog was showing or a fetch was pending;
                // otherwise it is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                startPlaylistLoad(showingTrackInfo || resumePosition ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once; playback still waits for the service in onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628594410_8d5de715b6/radio_playlist_44";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1628594410_8d5de715b6_track_files,
                        R.array.Shoutcastradio_1628594410_8d5de715b6_track_titles,
                        R.array.Shoutcastradio_1628594410_8d5de715b6_track_descriptions,
                        R.array.Shoutcastradio_1628594410_8d5de715b6_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are only
            // computed for a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628594410_8d5de715b6_track_types, R.array.Shoutcastradio_1628594410_8d5de715b6_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adViewContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White means no swatch yet, so the toolbar theme's colors apply until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(Color.WHITE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMilliSecs as the
     * MAX_AGE_MILLISECS extra. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628594410_8d5de715b6_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628594410_8d5de715b6_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate filled.
        LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adViewContainer);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds each managed dialog once, while onPrepareDialog fills it on every show. The info
     * dialog inflates its view into trackInfoView, which onPrepareDialog and onSaveInstanceState
     * read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated with no parent because the AlertDialog hosts the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch, forgets the item and removes the dialog so a later
                // show builds it again; nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream, description) shows its
     * heading, divider and text only when the text is non-empty, and hides all three otherwise.
     * For the progress dialog, this is where the fetch actually starts, chosen by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String value = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(value);
                    }

                    // The same show-or-hide pattern repeats for album, year and stream info below,
                    // each with its own heading, line and text ids.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView v = scrollView;
                                // Posted so the scroll runs after the new text has been laid out,
                                // restoring the offset saved across recreation.
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        v.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // When the item is null there is nothing to fetch, and the progress dialog removes
                // itself with a toast. The removal is posted because this runs inside showDialog.
                if (gettingTrackItem != null) {
                    // Live streams use a StreamInfoTask unless isNewHtml rejects the URI, in which
                    // case the dialog shows with empty stream info. Files use an AssetInfoTask
                    // when bundled in assets and a RemoteTrackInfoTask otherwise; both report
                    // through the same callback.
                    final AudioItem item = gettingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1628594410_8d5de715b6_DownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackInfoCallback callback = new Shoutcastradio_1628594410_8d5de715b6_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                // The asset path joins the playlist folder, or the default folder
                                // without a playlist, to the item URI with "/", unless that folder
                                // is null or empty. For example, folder "audio" and URI "a.mp3"
                                // open "audio/a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (!(audioFolder == null || "".equals(audioFolder))) {
                                    url = audioFolder + "/" + url;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Shoutcastradio_1628594410_8d5de715b6_ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Shoutcastradio_1628594410_8d5de715b6_ErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * The intent carries only the filename, so the list to save is set as the manager's current
     * playlist first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628594410_8d5de715b6_playlist.json");
        Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the bound service while keeping its place. When the service has no
     * list, newPlaylist is handed over unchanged; when the service's list is another playlist,
     * nothing is handed over.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                int currentIndex = -1;
                Playlist.prepare();
                // matches compares against the playlist field, which both callers have already set
                // to newPlaylist; a match skips the index work.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    currentIndex = oldPlaylist.getCurrentIndex();
                    // Example: the service's list has current index 3, and index 3 holds the
                    // service's current item, so index 3 is set on the new list. Otherwise the
                    // current item is looked up in the new list, first as an item and then by URI,
                    // and a -1 result leaves the new list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new list even when the index
                // work was skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Share is pinned to the toolbar with its icon or removed from the menu. Refresh is kept only
     * when needRefreshAction is set, and a recorded indicator request starts now that
     * refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Without the refresh action the item is removed and refreshMenuItem nulled, so
        // startRefreshAnimation only records requests.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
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

    /**
     * Ids this switch does not mark handled go to the superclass, including the shuffle entries
     * and the repeat entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text, in order of preference: the service's now-playing text, unless it is the
            // no_track text, followed by the current item's URI when shareable; else this list's
            // current item through describeTrack; else listening to the station name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, themeId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stop is sent to the service as its own stop action through startService.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            // The scroll position is saved first so refreshList can restore it when the expanded
            // list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628594410_8d5de715b6");

                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A non-white swatch colors the player bar's background. The best color tints the controls
     * either way, and white hands off to the theme defaults in applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int rawColor, int bestColor) {

        if (rawColor != Color.WHITE) {
            themeColor = rawColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(themeColor);
            }

        }
        applyThemeColor(bestColor);
    }

    /**
     * Binds the audio service with a START intent, binds the cache service, and registers the
     * three local receivers, each only when not already registered. All of this is undone in
     * onStop, so broadcasts sent while stopped are missed; updatePlaybackUi then pulls the current
     * state directly.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a refused bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628594410_8d5de715b6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // onStop cleared the field, so it is looked up again before the position poll uses it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. It then stops the poll and
     * blinking with the time view visible, drops the cached title and seek views, and ends the
     * refresh indicator. audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.isSavingOrExpanding(this)) {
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
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stores the dialog fields and flags that onCreate reads back. The info dialog's scroll offset
     * is taken from the live view and saved only while the dialog shows; otherwise nothing is
     * saved for it and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the scroll view at save time, so a scroll the user made just
        // before rotation is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }


    /**
     * Records that a configuration change is carrying state over; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Coming back to an expandable list refreshes ads and re-syncs with the manager according to
     * its status: EXPANDED triggers a new expansion, and SAVED triggers a load with the one-day
     * max age of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Cancels any info fetch still running and drops the pending item before the superclass tears
     * the activity down.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so it survives both leaving the screen and
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628594410_8d5de715b6");
    }

    /**
     * Sets the list's current index, then plays only when the adapter has an item at that position
     * and the service is present. The service gets this list, and a play intent carrying the index
     * starts it. If the connection was lost meanwhile, the same intent is used to bind again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the view lets updatePlaybackUi write the new track's title from the
                // service.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * CacheSyncTask passes a cache record's fileName here; the path comes from the cache service
     * and only its existence is checked. A null service or an empty name counts as not cached.
     */
    static boolean isFileCached(AudioCacheService acService, String urlString) {
        if (acService != null && urlString != null && urlString.length() > 0) {
            String rawName = acService.getCachePath(urlString);
            File folder = new File(rawName);
            return folder.exists();
        }
        return false;
    }

    /**
     * The running cache sync, cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 (track info) appears only when the item exists.
     * Groups 1, 2 and 3 (ringtone, notification, alarm) and 4 (share) follow the enable flags, and
     * the ringtone entry also needs phone service.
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
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the row position taken from the item id. Groups 1 to 3 run
     * the ringtone flow, 4 shares, 6 opens the info progress dialog, and 11 to 19 handle
     * downloads, playback and progress for the row. Every listed group returns true even when its
     * checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) return super.onContextItemSelected(menuItem);
        int category = menuItem.getGroupId();
        switch (category) {
            case 1:
                // The group number doubles as the request code 1 to 3 that later selects the sound
                // type.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetup(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetup(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSetup(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    String message = "";
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, themeId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Set before showDialog because onPrepareDialog reads it to choose and
                        // start the fetch.
                        gettingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download, then play: a play intent for this row, carrying the list id, the manager's
            // action prefix, the title and a pending LOAD of the saved JSON playlist, is wrapped
            // in a PendingIntent and handed to the cache service so playback can start after the
            // download.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so they
                        // stay distinct and do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1628594410_8d5de715b6_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1628594410_8d5de715b6_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action starts the service with the same URI, autoplay flag and
                                // intent.
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628594410_8d5de715b6");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, using the same bound or unbound split, for
            // downloadable items that are not live streams.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups play the row the same way a tap does, and log the same event.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628594410_8d5de715b6");
                break;
            // Pause and stop apply only when the row is the service's current track on this same
            // list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets a row's saved progress to 0, stopping playback first when it is the current
            // track. The list is redrawn only when something was reset; without a cache service, a
            // row that is not current is left as it was.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, directly when the cache service is bound and through
            // the DELETE action otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(item.uri);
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
     * Play hands this list to the service and starts its current index, or 0 without a list.
     * Previous and next act on the service while it plays this list; otherwise they only move this
     * list's index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628594410_8d5de715b6");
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
                // Without a bound service on this list, the list's own index moves, so a later
                // play starts from the new row.
                if (isPlaybackActive()) {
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
                if (isPlaybackActive()) {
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
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // saved mode and confirming with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing list or repeat mode counts as OFF, so the first tap turns on
                // single-track repeat; further taps go to all tracks, then back to off.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
}
