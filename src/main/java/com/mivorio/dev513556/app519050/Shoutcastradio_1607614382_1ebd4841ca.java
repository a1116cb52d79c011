/*
 * Shows a radio station playlist in a RecyclerView and drives its playback through a bound
 * AudioService, with an AudioCacheService bound alongside for per-track cache records. In onCreate
 * the playlist either comes straight from resource arrays or, when those arrays allow expansion,
 * comes from the PlaylistManager service: it first tries to load a saved JSON file, then expands
 * from the arrays if that fails, and reports back through local broadcasts. onStart binds both
 * services and registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * everything that depends on the services runs only between those two calls. The activity's
 * playlist and the service's playlist are compared with isSamePlaylist throughout, and service
 * broadcasts and controls update this screen only when they match. Context menu entries lead to a
 * track info dialog fed by background tasks, a two-step permission flow for setting ringtones,
 * sharing, and cache or playback actions.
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
 * The activity is its own click listener for the player buttons, and the PlaylistAdapter reports
 * row clicks and context menu creation back to it through the two listener interfaces.
 */
public class Shoutcastradio_1607614382_1ebd4841ca extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Each of these three receivers is created and registered in onStart and unregistered and set
     * to null in onStop, so a non-null value means it is registered right now.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask infoTask;
    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; the storage
     * permission requests use the codes 1 to 3 instead.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Inflated when the TRACK_INFO dialog is first created; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or cancel; while set,
     * onPrepareDialog fills the dialog, and a restored true value makes onCreate load the playlist
     * with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState and applied again
     * after the description is laid out.
     */
    int infoScrollY;
    /**
     * These strings hold the text of each track info section; an empty or null one hides that
     * section, and all of them go through the saved instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched: set from the context menu before the progress dialog is
     * shown, read in onPrepareDialog, and cleared once the result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream's uri by isDifferentFromLast; a live stream whose uri equals it skips
     * the network fetch.
     */
    volatile String lastBadHtml;
    private TrackInfoHolder cacheMonitor;
    /**
     * Created with the activity, so posted runnables run on the UI thread; info callbacks post
     * through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Maps a RingtoneManager type to its localized name for toast messages; any other value
     * throws, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; read-only or removed
     * storage counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 the permission to write system settings is granted at install time, so only
     * later versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        boolean result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE is treated as unable to ring.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, storage, playlist, index, live stream and (for ringtones) a phone radio,
     * and shows a toast at the first that fails; otherwise it hands the item, the playlist folder
     * and the type to SetRingtoneService and does not wait for the result.
     */
    private void setTrackAsSound(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem itemFromMenu = null;
                // An invalid index leaves the item null and leads to the could-not-get-item toast;
                // for example pendingTrack after it has been reset to -1.
                if (playlist.isValidIndex(itemIndex)) {
                    itemFromMenu = playlist.getItem(itemIndex);
                }
                if (itemFromMenu != null) {
                    // A live stream has no fixed file to copy, so only non-stream items can be set
                    // as a sound.
                    if (itemFromMenu.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds go ahead on devices without one.
                        if (!hasPhoneRadio() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The three extras carry everything the service needs, so nothing else
                            // in the activity has to stay alive while the sound is set.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", itemFromMenu);
                            ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text "Listening to ..." for an item. With a title, the result is the title,
     * then name, genre and bitrate in parentheses, comma-separated and skipping empty ones, then
     * the location if it may be shared. For example, title "Jazz", name "", genre "Smooth" and
     * bitrate "128" give "Jazz (Smooth, 128)". With no title, only the location is used. A null
     * item, or one with neither title nor location, gives an empty result.
     */
    private String describeTrack(AudioItem item) {
        // Set up "Listening to (stream name and description)".
        String message = "";
        // A null item falls through to an empty message, and the share code then uses the station
        // name instead.
        if (item != null) {
            String streamTitle = item.title;
            if (streamTitle != null && streamTitle.length() > 0) {
                String streamName = item.album;
                String genre = item.artist;
                String bitrate = item.year;
                boolean named = streamName != null && streamName.length() > 0;
                boolean typed = genre != null && genre.length() > 0;
                boolean rated = bitrate != null && bitrate.length() > 0;
                if (named || typed || rated) {
                    streamTitle += " (";
                    boolean needsComma = false;
                    if (named) {
                        streamTitle += streamName;
                        needsComma = true;
                    }
                    if (typed) {
                        if (needsComma)
                            streamTitle += ", ";
                        streamTitle += genre;
                        needsComma = true;
                    }
                    if (rated) {
                        if (needsComma)
                            streamTitle += ", ";
                        streamTitle += bitrate;
                    }
                    streamTitle += ")";
                }
                // The location goes after the title and its parenthesis, separated by one space,
                // and only when the item says its uri may be shared.
                if (item.hasShareableUri()) {
                    if (streamTitle.length() > 0)
                        streamTitle += " ";
                    streamTitle += item.uri;
                }
                message = streamTitle;
            } else {
                // Without a title the uri alone is the message, whether or not hasShareableUri
                // allows it.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // The message is wrapped in the listening_to format only when it is non-empty, so callers
        // can test the result's length for the fallback.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and row index across permission
     * requests and dialogs; -1 in either means nothing is pending, and every path that gives up
     * resets both.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;

    /**
     * With storage permission already granted it sets the sound at once and clears the pending
     * state. Otherwise it asks for the permission, first through a rationale dialog when the
     * platform says one should be shown. The request code equals the type, so
     * onRequestPermissionsResult can tell which sound to set when the answer comes back.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingRequest = type;
        pendingTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // A type other than 1, 2 or 3 sets nothing but still clears the pending state below.
            switch (type) {
                case 1:
                    setTrackAsSound(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        } else {
            // Permission not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog keeps pendingRequest and pendingTrack set until the user
                // answers, so the later permission result can still find the row.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest is used as the request code here, which equals
                                // the type this call stored.
                                ActivityCompat.requestPermissions(Shoutcastradio_1607614382_1ebd4841ca.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;

                            // Any button other than OK drops the pending request.
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside the dialog drops the pending request the same
                        // way.
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Stores the pending request and asks the user to open the system screen where this app may be
     * allowed to write settings. onActivityResult checks canWriteSettings again on return and then
     * continues with setSoundWithPermission, which can still ask for storage permission as a
     * second step.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequest = type;
        pendingTrack = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings toggle for this app only
                        // instead of the full list.
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Made on first use and reused, so each new message replaces the text of the one toast instead
     * of queueing more.
     */
    private Toast toast = null;

    /**
     * Null or empty messages show nothing.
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
     * Both colors start with the same preset value, which stays in place until applyThemeColors
     * assigns them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * A fallbackColor of -1 means the primary color comes from the toolbar theme's text color; any
     * other value is used directly. The secondary color starts equal to the primary and becomes
     * the theme's accent when a toolbar theme exists. The play, pause and stop icons are then
     * tinted, and the title and elapsed time are colored, with the primary color; views missing
     * from the layout are skipped.
     */
    private void applyThemeColors(int fallbackColor) {
        // Get primary accent color for controls.
        if (fallbackColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, primaryColor keeps whatever value it held before
            // this call.
            if (toolbarThemeResId != 0) {
                // The chained assignment sets the parameter and the field to the same theme text
                // color.
                fallbackColor =
                        primaryColor =
                                ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = fallbackColor;
        }
        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Apply components of accent color that are used in normal UI.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last text given to setTrackTitle, whether or not a view was found; it is saved and restored,
     * and the Stopped branch and the now-playing branch compare it with the no_track string.
     */
    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five service actions. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so playback of another playlist does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            // The STATE extra must be the name of an AudioService.PlaybackState constant, because
            // valueOf throws for any other string.
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // updatePlayerState restarts the one-second progress ticker; the blinker is
                    // stopped and the time made visible because a blink may have left it hidden.
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && elapsedView != null) {
                            blinker.stop();
                            elapsedView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While a track is preparing, the title comes from the service and the bar and
                    // time go back to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && elapsedView != null) {
                            blinker.stop();
                            elapsedView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;

                    // A blinking elapsed time marks the paused state, and Playing, Preparing and
                    // Stopped all end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast after the next start
                    // looks the bar up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && elapsedView != null) {
                            blinker.stop();
                            elapsedView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no-track text, which
                        // then stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Each state change redraws every row so the rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar progress and is formatted by
                // TimeFormatter; a missing extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A text that arrives while stopped is blanked unless the title shows the
                    // no-track text, as the stop itself clears the title.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // The blanked text then reaches setTrackTitle, so a stopped player shows
                        // an empty title.
                        nowPlayingText = "";
                    }
                } else {
                    // A null or empty now-playing text shows the no-track string.
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing here.
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it was.
                String errorText =
                        intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both are received and nothing
     * is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing here.
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
                // Nothing here.
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the color is passed on unchanged, so
     * -1 there again makes applyThemeColors take colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(color);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1607614382_1ebd4841ca_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this activity's playlist, so playback of another playlist shows the play button. Both
     * buttons are looked up lazily because onCreate may not have found them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * True only with a bound cache service, a non-empty file name, and a file present at the path
     * the service reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * -1 until onCreate takes the default station index; the share actions use it for the station
     * name when a track gives no text.
     */
    private int stationId = -1;

    /**
     * Asks the PlaylistManager service to load the saved JSON file, passing the largest age in
     * milliseconds it may have; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607614382_1ebd4841ca_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * Set when the audio connection connects and cleared only in onDestroy, so after onStop it can
     * still point at the service while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and set to null in onStop.
     */
    private AudioCacheService audioCacheService;
    /**
     * Takes the boolean bindService returns in onStart, so it can be true before the connection
     * callback arrives.
     */
    private boolean cacheBound;

    /**
     * On connect, the service's playlist is adopted when it is the same playlist, so both sides
     * share one object with its index and state. An empty or missing service playlist is replaced
     * with this one. A pending auto-play from the launch intent starts here, when the service
     * first becomes available.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder hands out the service through serviceRef, and a null result is allowed
            // for: every use below first checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerState();
            // If this playlist was left paused, the elapsed time starts blinking again after the
            // reconnect.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity takes the service's instance, so later index changes made
                        // by either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Only a service with no playlist or an empty one is given this playlist; a
                    // service busy with a different playlist keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index from the intent wins over autoPlayPending, which would
                // start row 0; both are consumed after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cache service first switches to the shared cache file and then merges this
            // activity's own cache file into it, and the merge relies on that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1607614382_1ebd4841ca_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cache loss only resets the bound flag and the monitor; audioCacheService keeps its
            // reference until onStop.
            cacheBound = false;
            cacheMonitor = null;
        }
    };


    /**
     * Each tick shows or hides the elapsed time and flips textVisible, so the time blinks while
     * playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (elapsedView != null) {
                elapsedView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Gives the listener no service when the service is playing another playlist, so dragging
        // here does not seek that playlist.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Reads the service position once per second while playing and shows it on the bar and as
     * text; a position of -1 shows 0:00. It re-posts itself only while the service reports
     * isPlaying, so the chain ends on pause or stop, and updatePlayerState removes any queued run
     * before posting so only one chain is active.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        // -1 is passed straight to setProgress, and ProgressBar clamps it to its
                        // minimum of 0.
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedText(TimeFormatter.format(position));
                    } else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        elapsedView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * serviceBound turns true only in onServiceConnected; bindRequested turns true as soon as
     * bindService is called. Together they stop a second bind and tell onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Fixed flags for the context menu: setting ringtone, notification or alarm sounds is off and
     * sharing is on, and each flag is checked again when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView elapsedView;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean textVisible = false;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Asks for the refresh spinner to start once the refresh menu item exists; it is saved so a
     * recreated activity starts spinning again.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh menu item; it is set only when the track arrays allow expansion.
     */
    private boolean needRefreshAction;
    private boolean shareMenuAllowed = true;
    /**
     * True when the playlist can be expanded from the track arrays; it decides whether it is
     * loaded and saved through PlaylistManager and whether onRestart and onStop act.
     */
    private boolean playlistExpandable;


    /**
     * False for a null input or one equal to lastBadHtml, true otherwise; the progress dialog
     * passes a stream uri.
     */
    private boolean isDifferentFromLast(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears only the task reference; the progress dialog stays until showTrackInfo or its own
     * cancel removes it.
     */
    void hideTrackInfoProgress() {
        pendingTask = null;
    }

    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    void resetTrackInfoState() {
        pendingItem = null;
    }

    /**
     * Clears the pending fetch right away, then on the UI thread removes the progress dialog,
     * fills the info fields and shows the TRACK_INFO dialog. With stream info the title gets the
     * current song after a blank line, and the status section gets five lines: online state,
     * listeners, peak, maximum and bitrate. For example title "Jazz" and song "Blue" give "Jazz",
     * an empty line, then "Blue".
     */
    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    // A null info, or the exact StreamInfo.empty() reference, takes the plain
                    // branch, which shows only the item title and hides the status section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineDelimiter = System.getProperty("line.separator");
                        infoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineDelimiter + lineDelimiter + streamInfo.getSongTitle() : item.title;
                        // Any non-zero status counts as online.
                        infoShoutcast = getString((streamInfo.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + lineDelimiter +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineDelimiter +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + lineDelimiter +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + lineDelimiter +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // These three sections are emptied, so the dialog hides them for every item
                    // shown here.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription =item.description;
                    infoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this activity's playlist and separately on the service's playlist, which
     * can be another object, then persists the mode's name under PLAYLIST_MODE, where
     * currentShuffleMode reads it back. The toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through setRepeatMode while the activity's playlist gets it
     * directly; the name saved under REPEAT_MODE is applied to every playlist that PlaylistManager
     * later loads or expands.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands a newly loaded playlist to the service while carrying over which track the service is
     * on. If the service holds a playlist that neither matches the current one nor is the same
     * playlist, the method returns and the service keeps its own. If it is the same playlist, the
     * service's current index is reused when it still points at the item the service plays,
     * otherwise that item is looked up in the new list by item and then by uri. The new list also
     * takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist.
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    // For example, service index 4 whose item no longer equals the service's
                    // current item: the current item is searched for in the new list, first with
                    // indexOf and then by uri.
                    if (serviceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceTrack = newPlaylist.indexOf(item);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            // With no current item the index becomes -1, which fails the check
                            // below and leaves the new playlist's own index.
                            serviceTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // Every caller passes the field playlist, so this copies the service's playback
                // state into the list the activity shows.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks up the elapsed-time view on first use and silently skips when the layout has none.
     */
    private void setElapsedText(String elapsed) {
        if (elapsedView == null) {
            elapsedView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedView != null) {
            elapsedView.setText(elapsed);
        }
    }

    /**
     * Makes the row current in this playlist, hands the playlist to the service and starts the
     * service with its play action and the row index. The row must resolve through the adapter,
     * and nothing happens while the service is unbound. If the service is not yet bound it is
     * bound with the same intent; otherwise the controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which shows the same playlist, so the index is the
        // visible row.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached view makes updatePlayerState set the title from the
                // service's now-playing text, since it does so only while titleView is null.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerState();
                }
            }
        }
    }

    /**
     * The text is stored even when no title view exists yet, so it survives into the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background color for the player controls, set only from a swatch other than -1.
     */
    private int toolbarSwatch;

    /**
     * Registers an empty playlist (named like the one built in onCreate, AUTOMATIC source, current
     * shuffle mode, repeat off, owned by this class) as the manager's current playlist, then asks
     * the manager to fill it from the four track arrays and save it to the JSON file. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1607614382_1ebd4841ca/radio_playlist_23";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The intent carries only resource ids and a file name, so the playlist itself reaches the
        // manager through this static setter before the service starts.
        Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_files);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_titles);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_types);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607614382_1ebd4841ca_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist, then
     * scrolls to the saved row. A pending auto-play runs only when the service is stopped, or
     * paused on another playlist, so it never interrupts something already playing; either way it
     * is consumed. Returns early before onCreate has set up the list.
     */
    private void refreshList() {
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
                            R.layout.audio_list_row_shoutcastradio_1607614382_1ebd4841ca));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example a service paused on this same playlist is left paused, and the
                // request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Row to start on launch, from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, row 0 starts once both the playlist and the service are ready.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * A negative index, such as RecyclerView's -1 for no position, is ignored; otherwise the row
     * plays and a play event is logged.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if ((itemIndex >= 0)) {
            playTrack(itemIndex);
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607614382_1ebd4841ca");
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid position
     * gives an empty menu, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
     * Stores the first fully visible row in the activity's private preferences, or 0 when no row
     * is fully visible, together with the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * The saved PLAYLIST_MODE wins; without one the playlist's mode is used, then the service's,
     * and SEQUENTIAL only when neither exists. A saved value must be a ShuffleMode constant name,
     * because valueOf throws otherwise.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * Repeat and shuffle settings live in this named file, so any code that opens the same name
     * shares them.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * False until the service is bound and a playlist exists; most controls and broadcasts are
     * gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Expands the refresh action at once when the menu item exists; otherwise it sets
     * refreshSpinning so onCreateOptionsMenu starts the spinner when the menu is built.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // Start it once the refresh action is created.
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    /**
     * Clears refreshSpinning as well, so a menu built afterwards does not start spinning.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs in this order: inflate and wire the player controls, set up the list, restore saved
        // state, read the launch intent, obtain the playlist, then set the volume stream, ads and
        // colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607614382_1ebd4841ca_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its layout.
            stub.setInflatedId(View.NO_ID);
            // When inflation gives no view, the stub is hidden and the button lookups below find
            // nothing.
            View controls = stub.inflate();
            if (controls == null) {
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
        // The bar is kept both here and in the field; onStart finds it again after onStop clears
        // the field.
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            // Only the first onCreate of an instance picks the default station.
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean canShowTrackInfo = false;
        // Check for saved state.
        if (savedInstanceState != null) {
            // A saved pendingItem means an info fetch was running when the state was saved;
            // canShowTrackInfo then forces a fresh playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                canShowTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The spinner request and both flags are restored so the menu and load logic behave as
            // before the restart.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown straight away instead of waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The auto-play row is read only on a fresh start, so recreating the activity after
            // rotation does not start the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If PlaylistManager is not already working on this playlist, the track arrays decide the
        // path: an expandable set is loaded from the saved file, any other set is built here and
        // shown at once.
        if (!Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Shoutcastradio_1607614382_1ebd4841ca_track_types,
                            R.array.Shoutcastradio_1607614382_1ebd4841ca_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; restored track info
                // state passes 0 instead.
                loadPlaylist(showingTrackInfo || canShowTrackInfo ? 0 : 24L * 60L * 60L * 1000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1607614382_1ebd4841ca/radio_playlist_23";
                // addTracks gives back the builder that the following settings and build() use.
                Playlist.PlaylistBuilder resourceBuilder =
                        builder.addTracks(this,
                                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_files,
                                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_titles,
                                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_descriptions,
                                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The playlist is already being loaded or expanded.
            if(savedInstanceState == null) {
                // On a fresh start the expandable flag is recomputed; after a restart it keeps the
                // value restored from the bundle.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_types,
                                R.array.Shoutcastradio_1607614382_1ebd4841ca_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    private int rotation = -1;

    /**
     * Receives the outcome of the load, expand and save requests sent to PlaylistManager, installs
     * the resulting playlist and keeps the service and list in step with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old playlist; a service with no playlist counts as playing this one.
                boolean playingThis =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved name must be a RepeatMode constant, because valueOf throws otherwise;
                // OFF is the default.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist =
                        Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Every load applies the saved repeat mode, else OFF, and the current shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    // The loaded list goes through syncServicePlaylist, then the list view, then
                    // the save, so the written file carries the modes just applied.
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistFile();

                    // A service that had no playlist or the old version of this one gets the new
                    // list, even when syncServicePlaylist returned early.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerState();

                    // A playlist reloaded while paused starts the elapsed time blinking again.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file cannot be used, the playlist is rebuilt from the resource
                // arrays instead.
                expandPlaylist();

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without an explicit save, because the expand request
                // already asked the manager to save afterwards.
                boolean playingThis =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist =
                        Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager gives back no playlist.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing here.

            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // acts, by stopping the spinner.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's current playlist and starts a SAVE request
     * naming the JSON file; the list itself is handed over through the static setter, not through
     * the intent.
     */
    private void savePlaylistFile() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.action.SAVE",
                        null, this, Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607614382_1ebd4841ca_playlist.json");

        Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared ParentChecker with the given argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed ad goes into the same layout as the one requested in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after a
        // restart or a refresh.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the hand-over of a non-configuration instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists act here: ads are refreshed, then the manager's stored status
     * chooses the next step. EXPANDED starts a new expansion, SAVED reloads the file with a
     * one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadResult =
                    Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.readStatus(this);
            if (loadResult == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadResult == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * The write-settings screen is judged by calling canWriteSettings again, not by resultCode.
     * When the permission is now granted and a request is pending, it continues with the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from setSoundWithPermission, and the row
        // comes from pendingTrack; other codes go to the base class. The pending state is cleared
        // afterwards for every code, granted or not.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    public void onStart() {
        // Binds the audio service (START action, player type 3) unless it is already bound or
        // requested, binds the cache service unless it is already bound, and registers each
        // receiver once. onStop reverses all of this, so every start and stop pair binds and
        // registers exactly once.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent =
                    new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag takes bindService's result, so a bind that fails is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            // Broadcasts without a category still match; adding DEFAULT also lets ones tagged with
            // that category through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614382_1ebd4841ca.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with a service that was already bound before this start.
        updatePlayerState();
    }

    /**
     * Does nothing unless the service holds this playlist. With a current track it sets the title
     * only when titleView is null, shows the position (0:00 when the service gives -1) and, while
     * playing, queues one tick of the progress ticker; without a track it shows 0:00. The buttons
     * follow the service's isPlaying.
     */
    private void updatePlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setElapsedText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && elapsedView != null) {
                    // Removing any queued tick before posting keeps exactly one ticker chain
                    // running.
                    elapsedView.removeCallbacks(progressTicker);
                    elapsedView.postDelayed(progressTicker, 1000);
                }
            } else {
                setElapsedText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it, then
        // cancels the info task, unbinds both services, unregisters all three receivers and stops
        // the ticker and blinker. The view references are cleared so the next start looks them up
        // again.
        super.onStop();

        if (playlistExpandable) {
            if (!Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // A bind that was only requested is unbound too, because bindService has already
        // registered the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (elapsedView != null) {
            elapsedView.removeCallbacks(progressTicker);
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (elapsedView != null) {
            // The blinker may have left the time hidden, so it is shown again before the activity
            // goes away.
            elapsedView.setVisibility(View.VISIBLE);
        }
        // A null titleView makes updatePlayerState set the title from the service on the next
        // start.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key here is read back in onCreate under the same name, including LastBad7Html.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the track info dialog is shown; otherwise the
        // last stored infoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607614382_1ebd4841ca");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // isPlayingThisPlaylist is true only with a non-null service, so the service
                    // calls in this branch are reached only when it is bound.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            // Only the highlighted row changes; nothing plays until the user
                            // presses play.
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
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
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
                    break;

                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode counts as OFF, so the first press turns on
                    // repeat of the current track.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row and the group id the action, as set in onCreateContextMenu; an
        // item id of -1 goes to the base class. Group 6 starts the track info flow, 1 to 3 the
        // sound flow, 4 shares, and 11 to 19 act on the cache or on playback. Handled groups
        // return true even when a check stops them.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Storing the item before showDialog matters: onPrepareDialog for the progress dialog
        // starts the fetch for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; storage permission is then checked
                    // inside setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String message = describeTrack(selectedItem);
                            // A row that yields no text is shared as listening to the station name
                            // instead.
                            String shareText = message.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                                    : message;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A PendingIntent with the same action, component and request code but
                        // different extras resolves to the same token, so the play intent and the
                        // load intent each take their own code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries the playlist id, the manager prefix, the title
                        // and a load intent for the JSON file, so the service can restore the
                        // playlist when the download finishes after this activity is gone.
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1607614382_1ebd4841ca_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1607614382_1ebd4841ca_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download goes to AudioCacheService through a DOWNLOAD intent
                                // with the autoplay intent attached.
                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607614382_1ebd4841ca");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queues a download without playing; only downloadable items that are not live
                // streams qualify.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row and log a play event.
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607614382_1ebd4841ca");
                break;

            case 16:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Resets the row's saved progress to 0, first stopping playback when the service
                // is on that row; the rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Without a bound cache service the delete goes out as a DELETE intent to
                        // AudioCacheService.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                // Any other group is left to the base class.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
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
            // Kept so startRefreshSpinner and stopRefreshSpinner can expand and collapse this
            // action.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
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
        // Items left unhandled fall through to the base class on the last line.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so the rebuilt list returns to the same row.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607614382_1ebd4841ca");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items are handled only while a playlist exists; otherwise the base
                // class gets them.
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

            case R.id.share: {
                // Prefers the service's now-playing text plus the current item's shareable uri,
                // then this playlist's current item through describeTrack, and falls back to the
                // station name. For example, now playing "Blue" with a shareable uri gives the
                // listening_to text for "Blue", a space, then the uri.
                String message = "";
                // This branch uses whatever track the service has, even one from another playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                        : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items change the mode and still report unhandled, so the base class sees
                // them as well.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the pending item before the activity is
        // destroyed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Ids for the managed dialogs, passed to showDialog and removeDialog.
     */
    private static final int PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling before a task exists only closes the dialog; the pending item
                        // is kept.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            case TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // This local variable hides the titleView field within this block.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((infoTitle != null && infoTitle.length() > 0) ?
                                infoTitle : getString(R.string.track_has_no_title));
                    }
                    View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View titleLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // showTrackInfo empties artist, album and year, so these sections are hidden
                    // after it unless the fields were restored with text.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(infoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.GONE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    titleHeading = trackInfoView.findViewById(R.id.album_heading);
                    titleLine = trackInfoView.findViewById(R.id.album_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(infoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.GONE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    titleHeading = trackInfoView.findViewById(R.id.year_heading);
                    titleLine = trackInfoView.findViewById(R.id.year_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(infoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.GONE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(infoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.GONE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    titleHeading = trackInfoView.findViewById(R.id.description_heading);
                    titleLine = trackInfoView.findViewById(R.id.description_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.VISIBLE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(infoDescription);
                            titleText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling now would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleHeading != null) {
                            titleHeading.setVisibility(View.GONE);
                        }
                        if (titleLine != null) {
                            titleLine.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // Live streams are asked for stream info unless their uri equals lastBadHtml, in
                // which case the dialog falls back to the playlist's own text. Bundled assets are
                // read by an AssetInfoTask from an opened file descriptor, and any other item by a
                // RemoteTrackInfoTask. Each task's listener gets this activity and the item and
                // delivers the result later.
                final AudioItem current = pendingItem;
                if (current != null) {
                    // Get track info for streaming items and file system items.
                    if (current.type.isLiveStream()) {
                        if (isDifferentFromLast(current.uri)) {
                            pendingItem = current;
                            StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1607614382_1ebd4841ca_DownloadListener(this, current));
                            pendingTask = task;
                            task.execute(new String[]{current.uri});
                        } else {
                            // Show song info we got from playlist file instead.
                            showTrackInfo(current, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = current;
                        TrackInfoCallback listener = new Shoutcastradio_1607614382_1ebd4841ca_TrackInfoCallback(this, current);

                        if (current.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String location = current.uri;
                                // The folder comes from the playlist, or the default audio folder
                                // without one; for example folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3", and a null or empty folder uses the uri alone.
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                String assetFile = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Use description from playlist file instead.
                                            showTrackInfo(current, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{current.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed in a posted runnable,
                    // after this preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks, in the background, each playlist row's cache record against the files on disk and
     * the player's state, and reports whether any record changed. The activity field must be set
     * before execute, since doInBackground reads it without a null check. The loops stop early
     * once the task is cancelled, and onPostExecute redraws the rows after a change.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Shoutcastradio_1607614382_1ebd4841ca activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // storageAvailable takes NetworkState.isWifi() and autoCache
                // NetworkState.isConnected(); a cached mark survives only while storageAvailable
                // is true and the file exists.
                boolean storageAvailable = NetworkState.isWifi();
                boolean autoCache = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() is the item compared
                    // against, instead of the service's current item.
                    AudioItem playerAudioItem =
                            playingThisPlaylist ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioLocation = item.uri;
                            boolean playerTrack =
                                    item.matches(playerAudioItem);
                            if (activity.audioCacheService.contains(audioLocation)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioLocation);
                                // A cached record whose file is gone loses its cached mark; a
                                // DOWNLOADED record becomes cached when its file exists and is
                                // reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(audioLocation, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(audioLocation, true);
                                    } else {
                                        activity.audioCacheService.setState(audioLocation,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Queue pending downloads.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records are queued again only while connected, and only
                                // for downloadable rows that are not live streams.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Clear playing state if playlist/player changed.
                                    if (!(playingThisPlaylist && playerTrack)) {
                                        activity.audioCacheService.setState(audioLocation,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The player's own row is then marked STREAMING or PLAYING while
                            // playing, or PAUSED; a stopped player leaves its record unchanged.
                            if (playingThisPlaylist && playerTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(audioLocation,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(audioLocation,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(audioLocation,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {   // No service
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioLocation = item.uri;
                            if (activity.audioCacheService.contains(audioLocation)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(audioLocation);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(audioLocation, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(audioLocation, true);
                                    } else {
                                        activity.audioCacheService.setState(audioLocation,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Rows are redrawn only for a task that finished uncancelled with at least one change
            // and while the list exists.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
