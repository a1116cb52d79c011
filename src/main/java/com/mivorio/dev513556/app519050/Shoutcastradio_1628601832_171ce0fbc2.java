/*
 * Drives a radio station screen: a RecyclerView playlist with play, pause and stop controls, a
 * seek bar and a track-info dialog. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop undoes each of those steps. The ServiceConnection
 * callbacks and the receivers push playlist and playback changes into the views. The playlist is
 * either built at once from resource arrays or, when expandable, requested from the playlist
 * manager service, whose LOADED or EXPANDED broadcast replaces the activity playlist. Context menu
 * choices route by group id to track info, sharing, ringtone setting through a permission chain,
 * and cache actions.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons, and it receives row clicks and
 * context-menu creation from PlaylistAdapter, which refreshPlaylistAdapter gives this instance in
 * all three roles. Playback itself runs in AudioService: the activity sends it intents built from
 * the service's action getters, reads state back through the bound reference, and sets player type
 * 3 wherever it hands over a playlist.
 */
@SuppressWarnings("unchecked")
public class Shoutcastradio_1628601832_171ce0fbc2 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id chosen in onCreateContextMenu picks the branch in onContextItemSelected, while
     * the item id carries the playlist index of the row. Groups 1 to 3 have the same values as the
     * request codes passed to the settings and storage permission helpers, so choosing the
     * notification entry, for example, leads to a request with code 2.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GETINFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY_PLAYLIST = 11;
    private static final int MENU_GROUP_CACHE_PLAYLIST = 12;
    private static final int MENU_GROUP_QUEUE_FOR_CACHE = 13;
    private static final int MENU_GROUP_UNCACHED_PLAY = 14;
    private static final int MENU_GROUP_CACHED_PLAY = 15;
    private static final int MENU_GROUP_CACHED_PAUSE = 16;
    private static final int MENU_GROUP_CACHED_STOP = 17;
    private static final int MENU_GROUP_CACHED_REMOVE = 18;
    private static final int MENU_GROUP_CACHED_ERASE = 19;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean sFlag = true;

    /**
     * Shared by all instances of this activity; isParentReachable asks it about this instance with
     * the argument "material".
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; share text uses it to
     * look up the station name when no track text can be built.
     */
    int themeId = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Created and started each time the cache service connects, and cancelled and cleared in
     * onStop, so a sync from one visible session does not redraw the list after the screen has
     * stopped.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Holds the last toolbar colour passed to onToolbarSwatchReady, which also paints the
     * music_controls background with it.
     */
    private int toolbarColor;

    /**
     * Together these carry one ringtone request across the write-settings screen and the storage
     * permission dialog: the code is 1 for ringtone, 2 for notification sound and 3 for alarm, and
     * the index names the track. Both are -1 when nothing is pending, and they are reset to -1
     * when a request is refused, cancelled or completed.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628601832_171ce0fbc2_activity_title);
    }

    /**
     * Lower-casing "Radio" and appending "_event" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The list the screen shows. onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, and the playlist-manager broadcasts swap it for the
     * manager's loaded or expanded copy.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and the receivers can compare it against the no_track
     * string.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the previous
     * one instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors with the toolbar theme's text colour or with the colour the
     * toolbar swatch supplies; accentColor starts equal to it and then takes the theme's accent.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * audioServiceBound turns true in onServiceConnected; bindPending is set when bindService is
     * called and cleared in onStop. Checking both keeps onStart from binding a second time while a
     * bind is still connecting, and lets onStop unbind a connection that was requested but has not
     * arrived. cacheBound instead takes bindService's return value directly.
     */
    private boolean audioServiceBound = false;
    private boolean cacheBound = false;
    private boolean bindPending = false;

    /**
     * These gate which context-menu entries are offered and which selections act: as initialised,
     * the ringtone, notification and alarm entries are left out, while the share entries and the
     * toolbar share action are shown.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showAllowed = true;

    /**
     * Flipped by each run of timerTask; its value decides whether that run shows or hides the
     * elapsed-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Constructed with the activity, so it posts to the main thread's looper; the track-info code
     * uses it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    /**
     * refreshNeeded keeps the refresh item in the options menu, playlistExpandable marks playlists
     * that come from the playlist manager, and progressActionPending records a busy indicator
     * requested before the menu item existed. All three are saved in instance state and restored
     * in onCreate.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean progressActionPending;
    /**
     * Recorded from the default display in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra on first creation; -1 means none, and it is
     * reset to -1 after the first attempt to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TrackInfoHolder pendingAdapterRef;

    /**
     * Stores the first fully visible row, plus the playback state name and current index, in the
     * activity's own preferences, using commit so the write finishes before onPause returns.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully shown, for example with
     * an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // getPreferences() is this activity's private file, separate from the named file
            // returned by getPrefs().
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

    /**
     * Reads the row saved by saveListPosition, defaulting to 0, and scrolls there;
     * refreshPlaylistAdapter calls it after every adapter change, so a replaced playlist reopens
     * at the same place.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * A named preferences file, separate from this activity's own file; it holds the PLAYLIST_MODE
     * and REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in this order: the saved PLAYLIST_MODE, then the activity
     * playlist's mode, then the bound service's, then SEQUENTIAL. For example, with nothing saved,
     * no playlist yet and no service, the result is SEQUENTIAL. A saved name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistDefaultMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        // valueOf either returns a constant or throws, so mode is null here only when no
        // preference was saved.
        if (mode == null) {
            // No default for this activity: use the current mode or the service's.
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
     * Defaults to OFF when nothing is saved; an unknown saved name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, which may be the
     * same object after onServiceConnected adopted it, then persists it so getPlaylistDefaultMode
     * returns it next time. A null or empty message skips the toast, which is how the options-menu
     * shuffle items change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by writing a playlist field, and the
     * activity playlist's field is set separately. The choice is saved under REPEAT_MODE, which
     * PlaylistManagerReceiver reapplies to each loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Passing -1 derives the colour from the text colour of the toolbar_theme attribute; if that
     * lookup returns 0, primaryColor keeps its previous value. The play, pause and stop icons are
     * tinted with SRC_IN, which keeps each icon's shape and alpha but replaces its colour, and the
     * title and elapsed-time texts take the same colour.
     */
    private void applyThemeColors(int toolbarThemeEditColor) {
        /* Make audio player controls match toolbar color. */
        if (toolbarThemeEditColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarThemeEditColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = toolbarThemeEditColor;
            }
        } else {
            primaryColor = toolbarThemeEditColor;
        }
        accentColor = primaryColor;
        // The accent is looked up independently of the branch above, so it is also derived when
        // the caller supplied an explicit colour.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView imageView1 = (ImageView) this.findViewById(R.id.play);
        if (imageView1 != null) {
            imageView1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView1 = (TextView) findViewById(R.id.track_title);
        if (textView1 != null) {
            textView1.setTextColor(primaryColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(primaryColor);
        }
        ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * A missing TelephonyManager counts as telephony; only a device reporting PHONE_TYPE_NONE is
     * treated as having none, which blocks setting a ringtone and leaves the ringtone entry out of
     * the context menu.
     */
    private boolean hasTelephony() {
        TelephonyManager tetmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tetmgr == null) || (tetmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true; from
     * M on it reflects Settings.System.canWrite.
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
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the chain from there.
     * The cancel button, any other button and dismissing the dialog all clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. When it is not granted, either a
     * rationale dialog leads to the system request or the request is made directly, in both cases
     * under requestCode, so onRequestPermissionsResult finishes the job. When it is already
     * granted, the code maps straight to a type, for example 3 to TYPE_ALARM, and the pending
     * fields are cleared; an unknown code only clears them.
     */
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1628601832_171ce0fbc2.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error messages; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeNameId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, that the device has telephony. Each
     * failure shows its own long toast. On success the item, the playlist folder and the type go
     * to SetRingtoneService, whose RINGTONE_SET or ERROR broadcasts are the actions
     * SetRingtoneReceiver is registered for.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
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
     * Null or empty text is ignored.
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

    /**
     * True only when a service is bound and its list is one Playlist.isSamePlaylist matches to
     * this activity's list; updateNowPlaying, the seek listener, prev and next, and all
     * AudioServiceReceiver handling depend on it.
     */
    private boolean isPlaylistCurrent() {
        // See if playlist we have is same as what audio service has.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns early when no RecyclerView exists yet. Otherwise it creates the adapter on first
     * use, passing this activity as all three listeners, or swaps the adapter's playlist, then
     * restores the saved scroll row. With a playlist and service present, a pending autoPlayTrack
     * is played and then cleared whether or not it played; without one, track 0 is played only if
     * refreshPending is set.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1628601832_171ce0fbc2));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Since && binds tighter than ||, this plays when the service is stopped, or when
                // it is paused on a different playlist; a paused copy of this same playlist stays
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistCurrent) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the maximum age in
     * milliseconds; DateUtils.DAY_IN_MILLIS is 86,400,000. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628601832_171ce0fbc2_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts an empty playlist carrying this screen's name, shuffle mode, repeat OFF and owner class
     * into the manager's static slot, then starts the EXPAND action with the four track resource
     * arrays and a request to save afterwards. PLAYLIST_EXPANDED, or an ERROR with status
     * ERROR_EXPANDING, hides the busy indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628601832_171ce0fbc2/radio_playlist_77";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistDefaultMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The static slot is filled before startService, so the manager's current playlist already
        // carries these settings when the EXPAND intent is sent.
        Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628601832_171ce0fbc2_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628601832_171ce0fbc2_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628601832_171ce0fbc2_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628601832_171ce0fbc2_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628601832_171ce0fbc2_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view as a busy indicator. When the options menu has not
     * been built yet, the request is kept in progressActionPending and onCreateOptionsMenu repeats
     * this call.
     */
    private void showRefreshAction() {
        boolean deferExpand;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferExpand = false;
        } else {
            deferExpand = true;
        }
        progressActionPending = deferExpand;
    }

    /**
     * Also clears progressActionPending, so a menu built later does not restart the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Hands the current activity playlist to the manager's static slot, then starts the SAVE
     * action for the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        // Send intent to playlist manager to save this playlist.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628601832_171ce0fbc2_playlist.json");
        Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * State of the track-info dialog, saved in onSaveInstanceState and read back in onCreate so
     * the dialog can be rebuilt after recreation. pendingItem is set while a lookup is running,
     * trackInfoTask holds that lookup so it can be cancelled, and showingTrackInfo is true from
     * the posted showDialog(2) until the dialog is closed or cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    View trackInfoView;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each key written here is read under the same name in onCreate. pendingItem is saved only
     * while a lookup is running, and the scroll offset is read from the live dialog and written
     * only while the dialog is showing, so onCreate otherwise falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status triggers a new expand,
     * and a SAVED one reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * AudioService is bound with a START action and player type 3, and bindPending is set first,
     * so a second onStart before the connection arrives does not bind again. Each receiver is
     * registered only when its field is null, and onStop clears the fields, so each start
     * registers one of each. The final updateNowPlaying uses whatever service reference an earlier
     * connection left.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        /* Register broadcast receivers. */
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Inner-class instances created with this.new keep a reference to this activity, which
            // their onReceive methods use to reach the playlist, service and views.
            this.audioReceiver = this.new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // onStop drops the seek bar reference, so it is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        /* Update status in case anything changed while stopped. */
        updateNowPlaying();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down what onStart set up: the sync task, both bindings, the three receivers and the pending
     * progress ticks. The title and seek bar references are dropped so the next start and
     * updateNowPlaying look them up and refill them.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when only bindPending is set covers a bindService call whose connection
        // has not arrived yet.
        if (audioServiceBound || bindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running track-info lookup and drops the pending item and the service reference
     * before the base class finishes.
     */
    @Override
    public void onDestroy() {
        // Stop any still-running track info task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned to the toolbar with its icon only while showAllowed is true. The
     * refresh item is kept, and its reference stored for the busy indicator, only when
     * refreshNeeded is set; an indicator requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showAllowed) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshAction();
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
     * Refresh saves the scroll row, re-expands the playlist and logs a Refresh event. The repeat
     * items act only when a playlist exists. Any item not marked handled here is passed on to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case (R.id.goto_current_track): {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case (R.id.refresh): {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628601832_171ce0fbc2");
                handled = true;
                break;
            }
            case (R.id.repeat_mode_all): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_off): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_single): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case (R.id.share): {
                String recommendText = "";
                // Share text prefers the service's now-playing text unless it is empty or equals
                // no_track, followed by the uri for a remote item. Without a current service track
                // it falls back to the playlist's current item, and then to listening_to with the
                // station name. For example, now-playing "Song X" on a remote item gives the
                // listening_to text for "Song X", then a space and the uri.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        recommendText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (recommendText.length() > 0) {
                            recommendText = recommendText + " ";
                        }
                        recommendText = recommendText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    recommendText = buildListeningText(playlist.getCurrentItem());
                }
                if (recommendText.length() == 0) {
                    String appName = StationNames.getName(this, themeId);
                    recommendText = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, recommendText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case (R.id.shuffle_mode_off): {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case (R.id.shuffle_mode_on): {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case (R.id.stop): {
                if (this.audioService != null) {
                    // Stop goes through startService with the service's own stop action, without
                    // checking whether the service is playing this activity's list.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Example: title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)". A remote
     * item then gets a space and its uri appended. An untitled item falls back to its uri. A
     * non-empty text is wrapped in the listening_to string; a null item, or one with neither,
     * yields an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean showYear = false;
                boolean showAlbum = false;
                boolean showArtist = false;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                String album = item.album;
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    showYear = true;
                }
                if (showArtist || showAlbum || showYear) {
                    shareText = title + " (";
                    if (showArtist) {
                        shareText += artist;
                        if (showAlbum) {
                            shareText += ", " + album;
                        }
                        if (showYear) {
                            shareText += ", " + year;
                        }
                    } else if (showAlbum) {
                        shareText += album;
                        if (showYear) {
                            shareText += ", " + year;
                        }
                    } else if (showYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Records statusText before touching the view, so the text is kept even when the title view is
     * not found.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * recyclerView must already be set by onCreate. The index is marked current and the row's item
     * read from the adapter; only when both the item and the service exist is the playlist handed
     * to the service and its play action started with TRACK_INDEX. Clearing trackTitleView makes
     * updateNowPlaying reload the title. Without a live binding, the same play intent is used to
     * bind again, and onServiceConnected then refreshes the views.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Acts only while the service holds this activity's list. The title is written only when
     * trackTitleView is null, which onStop and playTrack arrange; a position of -1 shows 0:00.
     * While playing, progressUpdater is removed before being posted again after 1000 ms, so
     * repeated calls do not stack extra ticks on the time view.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlaylistCurrent()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    String timeString = TimeFormatter.format(currentPosition);
                    setTimeText(timeString);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * If the service's list does not match the activity's and is a different playlist from the
     * update, nothing changes. Otherwise the index comes from the service's list when it still
     * points at the service's current item, else from indexOf and then indexOfUri in the update.
     * Example: the service plays uri X, its list no longer points at X, and X sits at index 2 in
     * the update, so the update's current index becomes 2.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if ((this.audioService != null) && (updatedPlaylist != null)) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    int updatedCurrent = currentPlaylist.getCurrentIndex();
                    if ((updatedCurrent == -1) || !AudioItem.areSame(currentPlaylist.getItem(updatedCurrent), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            updatedCurrent = updatedPlaylist.indexOf(currentAudioItem);
                            if (updatedCurrent == -1) {
                                updatedCurrent = updatedPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            updatedCurrent = -1;
                        }
                    }
                    // Keep the current track; don't reset to the beginning if it's invalid.
                    if (updatedPlaylist.isValidIndex(updatedCurrent)) {
                        updatedPlaylist.setCurrentIndex(updatedCurrent);
                    }
                }
                // The service's playback state is copied onto the update in every case where the
                // service already had a list.
                updatedPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(updatedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * False for a null uri and for the uri recorded as lastBadHtml; onPrepareDialog then skips the
     * stream lookup and shows empty info.
     */
    private boolean isDifferentFromLastBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * True only when the service, a non-empty name and a file at the service's cache path all
     * exist.
     */
    private boolean cacheFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * With real stream info the title is the item title, a blank line and the song title, and the
     * stream text lists online or offline status (nonzero status counts as online), listeners,
     * peak, maximum and bitrate, one per line. With null or StreamInfo.empty(), compared by
     * reference, only the item title is used and the stream text is empty. Artist, album and year
     * are cleared in both cases, so onPrepareDialog hides their rows.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            int statusId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastText = (
                getString(statusId) + lineSeparator +
                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, streamInfo.bitrate)
            );
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Only clears the running-task reference.
     */
    void stopDialogProgress() {
        trackInfoTask = null;
    }

    /**
     * Only clears the pending item.
     */
    void startDialogProgress() {
        pendingItem = null;
    }

    /**
     * Only resets the stored dialog scroll offset to 0.
     */
    void setTrackInfoDescription() {
        trackInfoScrollY = 0;
    }

    /**
     * The task references are cleared at once, and the dialog work is posted to the main-thread
     * handler, so a caller on another thread does not touch views. There the progress dialog 3 is
     * removed, the fields are filled, the scroll resets and dialog 2 is shown, which runs
     * onPrepareDialog case 2 to lay out the sections.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove getting dialog.
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    // This will be set false when user closes dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Play hands the activity playlist to the service and starts it at the playlist's current
     * index, or 0 when there is no playlist. Previous and next go to the service only while it
     * holds this list; otherwise the cursor moves in the local playlist and the rows are redrawn,
     * so the next Play starts from the new position.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case (R.id.play) : {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = 0;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628601832_171ce0fbc2");
                    }
                    break;
                }
                case (R.id.pause) : {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case (R.id.stop) : {
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case (R.id.prev) : {
                    if (isPlaylistCurrent()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case (R.id.next) : {
                    if (isPlaylistCurrent()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else {
                        if (this.playlist != null) {
                            this.playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // The toggle reads getPlaylistDefaultMode, so a saved preference decides the
                // direction before the playlist's own field does.
                case (R.id.indicator_shuffle) : {
                    Playlist.ShuffleMode mode = this.getPlaylistDefaultMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or a null mode counts as OFF.
                case (R.id.indicator_repeat) : {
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
                    break;
                }
            }
        }
    }

    /**
     * Pause is shown only while the service is really playing this activity's list; in every other
     * case Play is shown, so a paused player or one playing another list offers Play.
     */
    private void updatePlayPauseButtons(boolean isReallyPlaying) {
        // Display the button for what will happen when pressed, rather than the current state.
        boolean isCurrentPlaylist = isReallyPlaying && this.isPlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlaylistCurrent() ? audioService : null;
        }
    };
    /**
     * Ticks once a second while the service plays: it sets the seek bar and elapsed time from
     * getPosition, with 0:00 for -1, and posts itself again on the seek bar, or on the
     * elapsed-time view when there is no seek bar. The chain ends once isPlaying is false, and
     * onStop removes any pending tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int currentPosition;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each of the artist, album, year, stream and description sections shows its heading,
            // separator and text only when the text is non-empty, and hides all three otherwise;
            // an empty title shows track_has_no_title instead.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View separatorView;
                    View headingView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title)
                        );
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    separatorView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the offset saved before recreation.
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
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (separatorView != null) separatorView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // A live stream fetches stream info from its uri unless that uri matches lastBadHtml,
            // in which case empty info is shown at once. An asset is opened from the playlist
            // folder and read locally, and any other item is looked up remotely. Each started task
            // is stored in trackInfoTask, so cancelling the progress dialog can stop it.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener streamListener = new Shoutcastradio_1628601832_171ce0fbc2_DownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback delegate = new Shoutcastradio_1628601832_171ce0fbc2_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(delegate);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFile = item.uri;
                                // The asset path joins folder and uri, for example folder "audio"
                                // with "a.mp3" gives "audio/a.mp3"; a null or empty folder leaves
                                // the uri alone. If openFd throws, the lookup is dropped and empty
                                // info is posted instead.
                                String assetFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    assetFile = assetFolder + "/" + assetFile;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(assetFile);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(delegate);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed right after it is
                    // shown, on the next pass of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Negative indices come from section heading rows and are ignored; any other row plays and
     * logs a Play event.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            // don't try to play section headings
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628601832_171ce0fbc2");
    }

    /**
     * Each entry's item id is the row index, which onContextItemSelected reads back as the track
     * to act on. The track-info entry is added only when the row has an item; the others depend on
     * the allow flags and, for ringtone, on telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_GETINFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes to the base class, as does any group not listed. Every listed group
     * returns true, even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        int groupId = item.getGroupId();
        if (groupId != MENU_GROUP_GETINFO) {
            Intent intent = null;
            switch (groupId) {
                // The settings grant is checked first: without it, the settings screen is
                // requested and onActivityResult later continues into the storage check; with it,
                // the storage check runs now. Notification and alarm sounds follow the same two
                // steps with codes 2 and 3.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Uses buildListeningText, falling back to listening_to with the station name when
                // that text is empty.
                case MENU_GROUP_SHARE: {
                    if (shareAllowed) {
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = StationNames.getName(this, themeId);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                }
                // Only downloadable, non-live items qualify. A play intent carrying the index,
                // player type 3, playlist id, manager prefix, title and a pending load of the
                // saved JSON file is wrapped in a PendingIntent and given to the cache download as
                // its autoplay intent, through the bound service or through a DOWNLOAD intent.
                case MENU_GROUP_CACHE_AND_PLAY_PLAYLIST: {
                    if (playlist != null) {
                        AudioItem audioItemToCacheAndPlay = playlist.getItem(itemId);
                        if (audioItemToCacheAndPlay != null && audioItemToCacheAndPlay.isDownloadable() && !audioItemToCacheAndPlay.type.isLiveStream()) {
                            // With flags 0, Android returns an existing PendingIntent whose
                            // request code and intent match, keeping its old extras; taking the
                            // request codes from RequestCodes.next ties each PendingIntent to its
                            // own code.
                            int pendingIntentRequestCode = RequestCodes.next();
                            Playlist playlistToCacheAndPlay = playlist;
                            String trackTitle = audioItemToCacheAndPlay.title;
                            Intent intentToPlay = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            intentToPlay.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                            intentToPlay.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (playlistToCacheAndPlay != null) {
                                intentToPlay.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlistToCacheAndPlay.id);
                            }
                            intentToPlay.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intentToPlay.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);
                            }
                            Intent intentToLoad = Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.newLoadIntent(this, "Shoutcastradio_1628601832_171ce0fbc2_playlist.json");
                            intentToPlay.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intentToLoad, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                this,
                                pendingIntentRequestCode,
                                intentToPlay,
                                0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItemToCacheAndPlay.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent addIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    addIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItemToCacheAndPlay.uri);
                                    addIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    addIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(addIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628601832_171ce0fbc2");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Without a bound cache service a DOWNLOAD intent with AUTOPLAY false is sent;
                // with one, the uri is queued directly.
                case MENU_GROUP_CACHE_PLAYLIST: {
                    if (playlist != null) {
                        AudioItem audioItemToCache = playlist.getItem(itemId);
                        if (audioItemToCache != null && audioItemToCache.isDownloadable() && !audioItemToCache.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItemToCache.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItemToCache.uri);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_QUEUE_FOR_CACHE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItemToQueue = playlist.getItem(itemId);
                        if (audioItemToQueue != null) {
                            audioCacheService.queueDownload(audioItemToQueue.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_UNCACHED_PLAY:
                case MENU_GROUP_CACHED_PLAY: {
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628601832_171ce0fbc2");
                    break;
                }
                case MENU_GROUP_CACHED_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current index of the same
                        // playlist the service holds.
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isPlayingTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_CACHED_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the track the service is playing from this list, playback stops before its
                // cache progress is set to 0; for other rows the progress is reset only when the
                // cache service is bound. The rows are redrawn only when a reset happened.
                case MENU_GROUP_CACHED_REMOVE: {
                    if (audioService != null && playlist != null) {
                        boolean contentWasRemoved = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            contentWasRemoved = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            contentWasRemoved = true;
                        }
                        if (contentWasRemoved) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletion goes through the bound cache service when present and through a DELETE
                // intent otherwise.
                case MENU_GROUP_CACHED_ERASE: {
                    if (playlist != null) {
                        AudioItem audioItemToErase = playlist.getItem(itemId);
                        if (audioItemToErase != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItemToErase.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItemToErase.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // The item is stored first, because showDialog(3) runs onPrepareDialog, which reads
            // pendingItem to start the lookup.
            if (this.playlist != null) {
                audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
        }
        return true;
    }

    /**
     * Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState then read;
     * closing it by OK or by cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a lookup is running: it stops the task, drops the
                // pending item and removes the dialog, so the next request builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
     * Flips the elapsed-time view between visible and invisible on each run, giving the
     * paused-state blink that BlinkTimer drives.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    private BlinkTimer blinkHelper = new BlinkTimer(timerTask);

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Leaves the time visible after stopping, so a blink that ended on the invisible phase does
     * not hide it; nothing happens while the time view is unknown.
     */
    private void stopBlinking() {
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when needed, because onStop clears it.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A toolbarColor of -1 leaves the controls background unchanged; the icon and text colours are
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarThemeEditColor) {
        /* Make audio player controls match toolbar color. */
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarThemeEditColor);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is pending, the chain moves on to the storage permission
     * check; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 set the ringtone, notification or alarm sound for the stored track only when
     * the first result is granted; an empty result array, as delivered when the request is
     * interrupted, counts as refusal. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults
    ) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The local broadcast manager is fetched first, since onStart registers with it. The controls
     * stub is inflated before the play, pause and stop buttons are looked up, then the list, saved
     * state and playlist are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(
            R.string.Shoutcastradio_1628601832_171ce0fbc2_activity_title
        );

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // Initialize list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it need not re-measure itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = StationNames.getDefaultIndex(this);
        }
        boolean retainedDialog = false;
        // Restores the track-info fields and status text; retainedDialog records that a lookup was
        // running when the old instance was destroyed.
        if (savedInstanceState != null) {
            // Restore saved state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            retainedDialog = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Get parameters from intent for checking if we should autoplay a track.
        Intent startIntent = this.getIntent();
        // The autoplay extra is read only on first creation, so a recreated activity does not
        // start the track again.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built from the resource arrays at once. When the manager is already loading
        // or expanding, its broadcast will deliver the playlist, so only the flags and, while
        // expanding, the busy indicator are set up.
        if (!Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1628601832_171ce0fbc2_track_types,
                    R.array.Shoutcastradio_1628601832_171ce0fbc2_track_files
                );
            if (this.playlistExpandable) {
                refreshNeeded = true;
                // A saved file up to one day old is accepted normally; a max age of 0 is passed
                // instead when the track-info dialog is showing or a lookup was pending.
                loadPlaylist(!showingTrackInfo && !retainedDialog
                    ? DateUtils.DAY_IN_MILLIS
                    : 0L
                );
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628601832_171ce0fbc2/radio_playlist_77";
                builder = builder.addTracks(
                    this,
                    R.array.Shoutcastradio_1628601832_171ce0fbc2_track_files,
                    R.array.Shoutcastradio_1628601832_171ce0fbc2_track_titles,
                    R.array.Shoutcastradio_1628601832_171ce0fbc2_track_descriptions,
                    R.array.Shoutcastradio_1628601832_171ce0fbc2_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistDefaultMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // The fixed playlist is built synchronously, so the adapter is filled before any
                // service connects.
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Don't reexpand after rotate.
            if (savedInstanceState == null) {
                // On a fresh start the flags are derived from the resources; after recreation they
                // were already restored from the saved state.
                this.refreshNeeded = this.playlistExpandable =
                        Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1628601832_171ce0fbc2_track_types,
                        R.array.Shoutcastradio_1628601832_171ce0fbc2_track_files
                    );
            }
            if (Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the system volume control to STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * On connect the service switches to the shared audio_cache.dat and then merges in this
     * screen's own cache file, and a CacheSyncTask then reconciles each track's cache record with
     * the files on disk. Disconnection clears the bound flag and the adapter reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1628601832_171ce0fbc2_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1628601832_171ce0fbc2.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingAdapterRef = null;
        }

    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use list from service, which may have non-default shuffle mode.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Uninitialized playlist. Give it our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }

    };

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
     * Handles playlist-manager results. LOADED and EXPANDED replace the activity playlist with the
     * manager's static copy and set repeat and shuffle to the saved modes. They then merge it into
     * the service and rebind the adapter. NOT_LOADED falls back to expanding from resources. An
     * ERROR carrying ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * updateService is computed before the playlist is replaced, so it compares the service's
         * list with the old activity list: true when the service has no list or the same one,
         * false when no service is bound. LOADED also saves the playlist back, refreshes the
         * now-playing views and starts the blink when the service is paused on it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistDefaultMode();
                Playlist loadedPlaylist = Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // EXPANDED differs from LOADED in hiding the busy indicator and in not saving here,
            // since the expand request already asked the manager to save.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistDefaultMode();
                Playlist expandedPlaylist = Shoutcastradio_1628601832_171ce0fbc2_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only an ERROR broadcast passes this test. Its STATUS extra must be a PlaylistStatus
            // name, since valueOf throws otherwise, and only ERROR_EXPANDING acts.
            if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Shoutcastradio_1628601832_171ce0fbc2.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusValue = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (playlistStatusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is dropped while the service does not hold this activity's list, including
     * when no service is bound. STATE_CHANGED needs a valid PlaybackState name in its STATE extra,
     * since valueOf throws on null or an unknown name; each state sets the buttons and blink, and
     * the rows are redrawn afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The title is cleared unless it already shows no_track, so that message stays
                    // visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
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
            // The seek bar and the time both follow the SEEK_POSITION extra, 0 when missing;
            // without a seek bar only the time is updated.
            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                int rawPosition;
                if (seekBar != null) {
                    rawPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(rawPosition);
                    setTimeText(TimeFormatter.format(rawPosition));
                    return;
                }
                rawPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(rawPosition));
                return;
            }
            // An empty or missing text becomes no_track. A real text is blanked when the service
            // is stopped and the title is not already no_track, so a stopped player keeps an empty
            // title.
            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (playingText != null && playingText.length() != 0) {
                    // Keep the title blank when stopped.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                } else {
                    playingText = getString(R.string.no_track);
                }
                setTrackTitle(playingText);
                return;
            }
            // Only ERROR passes this test; its message, when present, replaces the title.
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of each playlist track off the main thread and reports whether
     * any record changed; onPostExecute then redraws the rows unless the task was cancelled. It
     * reads the playlist, cache and audio service through the activity reference set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1628601832_171ce0fbc2 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean listDiffers = false;
            final AudioCacheService cache = activity.audioCacheService;
            if (currentPlaylist != null && cache != null) {
                // With a service bound it also aligns playback states: QUEUED records are queued
                // for download while on Wi-Fi, PLAYING or STREAMING records that are not the
                // service's current item become STOPPED, and the current item, when this is the
                // service's list, gets STREAMING, PLAYING or PAUSED from the service.
                boolean isWifiAvailable = NetworkState.isWifi();
                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of the service's item.
                    AudioItem audioItem = isSamePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int itemCount = currentPlaylist.size();
                    listDiffers = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem itemToSync = currentPlaylist.getItem(i);
                        if (itemToSync != null) {
                            String filename = itemToSync.uri;
                            boolean isCurrent = itemToSync.matches(audioItem);
                            if (cache.contains(filename)) {
                                CacheItem cacheItem = cache.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    // A record marked cached is cleared when its file no longer
                                    // exists.
                                    if (!activity.cacheFileExists(cache, cacheItem.fileName)) {
                                        cache.setCached(filename, false);
                                        listDiffers = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cache, cacheItem.fileName)) {
                                        cache.setCached(filename, true);
                                    } else {
                                        cache.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    listDiffers = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isWifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (itemToSync.isDownloadable() && !itemToSync.type.isLiveStream()) {
                                        cache.queueDownload(itemToSync.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    cache.setState(filename, CacheItem.CacheState.STOPPED);
                                    listDiffers = true;
                                }
                            }
                            if (isSamePlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService = cache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = cache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item whose service is neither playing nor paused,
                                    // for example stopped or preparing, keeps its record
                                    // unchanged.
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    cacheService = cache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(filename, newState);
                                listDiffers = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled and playback states
                    // are left alone; a file still present for a cached record skips the row.
                    int itemCount = currentPlaylist.size();
                    listDiffers = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem itemToSync = currentPlaylist.getItem(i);
                        if (itemToSync != null) {
                            String filename = itemToSync.uri;
                            if (cache.contains(filename)) {
                                CacheItem cacheItem = cache.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    if (activity.cacheFileExists(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setCached(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cache, cacheItem.fileName)) {
                                        cache.setCached(filename, true);
                                    } else {
                                        cache.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                listDiffers = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return listDiffers;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; the rows are redrawn only when a record
         * changed and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean listDiffers = (Boolean) o;
            if (!this.isCancelled() && listDiffers && activity.recyclerView != null) {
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

}
