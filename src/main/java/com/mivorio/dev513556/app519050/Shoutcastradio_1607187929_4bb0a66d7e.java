/*
 * Drives a radio screen: a RecyclerView of tracks with play, pause and stop buttons, a seek bar
 * and a now-playing line, backed by the bound AudioService and AudioCacheService. onCreate builds
 * the playlist from four resource arrays or asks the PlaylistManager service to load or expand it,
 * and PlaylistManagerReceiver takes the result, reconciles it with the service's list and fills
 * the adapter. Button and menu actions become intents started on AudioService, whose local
 * broadcasts update the title, time, seek bar and buttons. onStart binds both services and
 * registers three receivers, and onStop releases each of them. Context menu entries add track
 * info, sound setting behind permissions, sharing and caching.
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

public class Shoutcastradio_1607187929_4bb0a66d7e extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enableDefaultTrack = true;
    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it with the
     * key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Starts at -1, which onCreate treats as unset and replaces with StationNames.getDefaultIndex.
     * Both share paths pass it to StationNames.getName when no track text can be built.
     */
    int themeColor = -1;
    /**
     * The last toolbar swatch colour that was not -1; onToolbarSwatchReady paints it behind the
     * music_controls layout.
     */
    private int swatchColor;
    /**
     * Request code of a sound-setting request that is waiting for a permission answer, or -1 when
     * none is waiting. It is read back by onActivityResult after the system settings screen
     * returns.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position of the track waiting for a permission, not a RingtoneManager
     * type: setAsRingtone receives it as its item index. -1 means nothing is waiting, and every
     * path that finishes or abandons a request sets it back to -1.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a quick second message replaces the text of the first
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColor, which onCreate and onToolbarSwatchReady call; it tints the
     * play, pause and stop icons and colours the title and time text.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Derived from toolbarTextColor in applyThemeColor through the toolbar theme's accent colour.
     */
    private int accentColor = -536870913;

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that a second onStart, or playTrackAt, does not bind
     * again while the connection is still pending. onStop unbinds when either this or serviceBound
     * is true, since a pending bind also has to be released.
     */
    private boolean bindRequested = false;

    /**
     * Each of these four flags gates both the matching context menu entry and its branch in
     * onContextItemSelected; the ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // True if the action bar displays a share button.
    private boolean shareAction = true;

    /**
     * Visibility state flipped by each tick of timeBlinker; it decides whether the next tick shows
     * or hides the time text.
     */
    private boolean timeBlinking = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate when a display is available.
     */
    private int displayRotation = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * refer to the service after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop; every cache action falls back to
     * a started-service intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;

    /**
     * The list shown in the RecyclerView. It is replaced by the service's own object when both
     * name the same playlist, and by the PlaylistManager's result after a load or expansion.
     */
    private Playlist playlist;

    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start, -1 for none. It is
     * consumed once, by onServiceConnected or refreshAdapter, whichever finds both the service and
     * a playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * The last text given to setTitleText, kept even when the title view cannot be found and saved
     * across recreation under "StatusText".
     */
    private String statusText;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu then starts the animation and startRefreshAnimation clears the flag.
     */
    private boolean progressActionPending;
    /**
     * The refresh menu item, null whenever the menu has not been built or the item was removed
     * because no refresh is needed.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background pass started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private Playlist.PlaylistLoader playlistLoadTask;

    /**
     * True when the resource arrays describe a playlist that the PlaylistManager service has to
     * expand. Such playlists are loaded, expanded and saved through that service instead of being
     * built in place.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts once both the service and a playlist are present; every path that
     * reads it clears it, so it fires at most once.
     */
    private boolean pendingAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /*
     * Support for track info
     */

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog mechanism: the info dialog and the indeterminate progress
     * dialog shown while a lookup runs. onPrepareDialog for the progress id is what starts the
     * lookup.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Inflated afresh each time the info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the info dialog is open. OK and cancel clear it; it is saved so that a recreated
     * activity reopens the dialog and requests a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's text, saved while the dialog is open and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Dialog texts filled by showTrackInfo and saved across recreation. A null or empty value
     * hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is saved as a parcelable, so after recreation the
     * progress dialog restarts the lookup for the same track.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewHtml: a live stream whose uri equals this value is shown
     * without fetching stream info. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * Permission request codes
     */

    private static final int REQUEST_CODE_CHANGE_RINGTONE = 1;
    /**
     * Values 1 to 3 serve both as runtime permission request codes and as selectors for the
     * RingtoneManager type in requestWriteAndSetAudio and onRequestPermissionsResult. Value 50
     * identifies the return from the system write-settings screen.
     */
    private static final int REQUEST_CODE_CHANGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_CHANGE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /*
     * Context menu support
     */

    private static final int ITEM_TYPE_CHANGE_RINGTONE = 1;
    /**
     * Context menu group ids. Each entry's group names the action and its item id carries the
     * playlist position. onCreateContextMenu adds only the track info, ringtone, notification,
     * alarm and share groups; onContextItemSelected handles every group listed here.
     */
    private static final int ITEM_TYPE_CHANGE_NOTIFICATION_SOUND = 2;
    private static final int ITEM_TYPE_CHANGE_ALARM_SOUND = 3;
    private static final int ITEM_TYPE_SHARE = 4;
    private static final int ITEM_TYPE_TRACK_INFO = 6;
    private static final int ITEM_TYPE_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_TYPE_CACHE_DOWNLOAD = 12;
    private static final int ITEM_TYPE_CACHE_CANCEL = 13;
    private static final int ITEM_TYPE_PLAY = 14;
    private static final int ITEM_TYPE_PLAY_AT_HOME = 15;
    private static final int ITEM_TYPE_PAUSE = 16;
    private static final int ITEM_TYPE_STOP = 17;
    private static final int ITEM_TYPE_PLAY_NEXT = 18;
    private static final int ITEM_TYPE_CACHE_DELETE = 19;

    /*
     * Private methods
     */

    private String describeTrack(AudioItem audioItem) {
        // Builds share text as R.string.listening_to applied to the description. For example,
        // title "Song", artist "A", year "1999" gives "Song (A, 1999)". Album only gives "Song
        // (Album)". With no title, only the uri is used. An empty description stays empty.
        String desc = "";
        // A null item gives an empty result, which callers replace with a "listening to" text
        // built from the station name.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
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
                // A shareable uri follows after one space, so a titled track gives "Song (A, 1999)
                // <uri>".
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                desc = title;
            } else {
                // Without a title only the uri is used, and it is not run through the parenthesis
                // logic.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Second step of setting a track as a sound, after write-settings access. It stores the
     * request so a later permission answer can finish it. Without external storage access it
     * either shows a rationale dialog or asks directly, and onRequestPermissionsResult completes
     * the job. With access it calls setAsRingtone at once; for example request code 3 with
     * position 4 gives setAsRingtone(4, TYPE_ALARM). The pending fields are then cleared.
     */
    private void requestWriteAndSetAudio(int requestCode, final int audioId) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = audioId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why we need the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The negative button also arrives here, because showConfirmDialog wires
                        // both buttons to one listener; only BUTTON_POSITIVE asks for the
                        // permission, with the stored request code.
                        switch(i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1607187929_4bb0a66d7e.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            // Cancel and any other button abandon the request by clearing both
                            // pending fields.
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // No rationale is needed, so the system dialog opens directly; the pending fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // An unknown request code sets nothing, but the pending fields are still cleared
            // below.
            switch (requestCode) {
                case REQUEST_CODE_CHANGE_RINGTONE:
                    setAsRingtone(audioId, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_CHANGE_NOTIFICATION_SOUND:
                    setAsRingtone(audioId, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_CHANGE_ALARM_SOUND:
                    setAsRingtone(audioId, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved json playlist, subject to its maximum
     * age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
     * makes the receiver expand the playlist from resources. onCreate passes 0 while restoring
     * track info and one day (86,400,000 ms) otherwise.
     */
    private void refreshPlaylist(long maxAgeInMillis) {
        // Load the expanded playlist, if the file exists and is recent enough
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.action.LOAD");
        intent.setClass(this, Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.class);

        // Fill in the playlist file
        String expandedFilename = "Shoutcastradio_1607187929_4bb0a66d7e_playlist.json";
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", expandedFilename);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * The lookup is over (Shoutcastradio_1607187929_4bb0a66d7e_TrackInfoCallback, Shoutcastradio_1607187929_4bb0a66d7e_ShowTrackInfoTask): no task runs any more.
     */
    void dismissTrackInfoLoading() {
        trackInfoTask = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * No track waits for its info any more.
     */
    void resetTrackInfoViews() {
        pendingTrack = null;
    }

    /**
     * Can be called from lookup callbacks on another thread. The task and pending-track fields are
     * cleared at once and all dialog work is posted to the main handler. The progress dialog is
     * removed, the info texts are filled and DIALOG_TRACK_INFO is shown, which runs
     * onPrepareDialog to copy the texts into the views.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo capabilities) {
        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Identity comparison: only null or the shared StreamInfo.empty() instance
                    // takes this branch, which keeps the playlist title and hides the stream
                    // section.
                    if (capabilities == null || capabilities == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        // With a current song the title becomes two lines apart, for example
                        // "Station", an empty line, then "Song title"; an empty song title leaves
                        // the station title alone.
                        if (capabilities.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak
                                    + lineBreak + capabilities.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any nonzero status reads as online. Five lines follow, separated by the
                        // platform line separator: status, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString((capabilities.status != 0) ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineBreak
                                + getString(R.string.metadata_current_listeners,
                                capabilities.currentListeners, capabilities.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners,
                                capabilities.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners,
                                capabilities.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate,
                                capabilities.bitrate);
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog only once and runs onPrepareDialog on every
                    // show, so the texts set above reach the views even for a dialog that was
                    // already created.
                    showDialog(DIALOG_TRACK_INFO);
                    // The result is not used here.
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The activity's list and the service's list may be different objects, so the mode is written
     * to both. It is then persisted under "PLAYLIST_MODE", which currentShuffleMode reads before
     * anything else. A null or empty message means no toast, as used by the options menu items.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                currentPlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any later read of the
                // preferences.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through its setRepeatMode method and the local list through its field.
     * The mode is persisted under "REPEAT_MODE", which the playlist receiver applies to every
     * newly loaded or expanded list.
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
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share okLister, which tells them apart by the button argument. cancelListener
     * covers back and taps outside the dialog, which invoke neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okLister, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okLister)
                .setNegativeButton(android.R.string.cancel, okLister)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; in every
     * other case the play button shows instead. Both buttons are looked up lazily because their
     * fields may still be null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False for a missing service or an empty name; otherwise true only when a file exists at the
     * path the cache service gives for that name. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * First step of setting a sound. From Android M onward writing system settings needs the user
     * to grant it on a system screen, so a confirm dialog explains this first. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for the app's package, and onActivityResult with request code
     * 50 continues to requestWriteAndSetAudio with the stored values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int audioId) {

        permissionRequestCode = requestCode;
        pendingRingtoneType = audioId;

        // Explain to the user why we need the permission.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The negative button lands in the default branch too, through showConfirmDialog,
                // and clears the pending request.
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * A null or empty text shows nothing. The first real message creates a short Toast and later
     * calls only change its text and show it again.
     */
    private void showToast(String text) {
        Toast curToast = toast;
        if (text != null && text.length() > 0) {
            if (curToast == null) {
                curToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (curToast != null) {
                curToast.setText(text);
                curToast.show();
            }
        }
        toast = curToast;
    }

    /**
     * The view is looked up lazily, because onStop and playTrackAt may clear the cached view
     * fields; a missing view makes the call a no-op.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * With -1 the text colour comes from the toolbar theme; when no toolbar theme attribute
     * exists, the previous toolbarTextColor stays. Any other value is used as given. The accent
     * colour is derived through the toolbar theme with the text colour as its fallback. The play,
     * pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces their
     * colour.
     */
    private void applyThemeColor(int color){

        if(color == -1){
            // Use a contrasting default colour
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0){
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarTextColor = color;
        }

        accentColor = toolbarTextColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0){
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarTextColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if(titleText != null){
            titleText.setTextColor(toolbarTextColor);
        }

        TextView playTimeText = (TextView) findViewById(R.id.time_current);
        if(playTimeText != null){
            playTimeText.setTextColor(toolbarTextColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * itemIndex is a playlist position. The checks run in order: storage mounted, playlist
     * present, valid index, item not a live stream, then telephony for the ringtone type. Each
     * failure shows a long toast naming the reason. On success SetRingtoneService receives the
     * item, the playlist folder and the type, and reports back with a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            Playlist p = playlist;
            AudioItem audioItem = null;
            if(p != null){
                if(p.isValidIndex(itemIndex)) {
                    audioItem = p.getItem(itemIndex);
                }
                if(audioItem != null){
                    if(audioItem.type.isLiveStream()){
                        // Notify user stream cannot be used
                        Toast.makeText(Shoutcastradio_1607187929_4bb0a66d7e.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs a device that hasTelephony accepts.
                        if(hasTelephony() || ringtoneType != android.media.RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(
                                    Shoutcastradio_1607187929_4bb0a66d7e.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Notify user that storage needs to be available to set the tone
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, for example 0
     * gives IllegalArgumentException("Invalid type: 0").
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the title view is missing, so saved state and the
     * stopped-state checks still see the latest text.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves this list's cursor to the position, then reads the item through the adapter, whose
     * list may be a different object. The list is handed to the service and a play intent carries
     * the index in TRACK_INDEX. Nothing is started when no service reference or no item exists.
     * recyclerView must already be set by onCreate.
     */
    private void playTrackAt(int position) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // Start service
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                startService(intent);
                // updatePlaybackUi writes the title only while titleView is null, so clearing it
                // makes the next refresh show the new track's title.
                titleView = null;
                // Without a live connection the same intent is used to bind; the connection
                // callback then refreshes the UI, so updatePlaybackUi runs here only when already
                // bound.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /*
     * PlaylistAdapter.ItemClickListener interface
     */

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) return;

        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607187929_4bb0a66d7e");
    }

    /*
     * MivorioActivity methods
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1607187929_4bb0a66d7e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /*
     * Activity methods
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is ignored; canWriteSettings is checked again to learn whether access was
        // granted. With access and a stored request the flow moves on to the storage permission
        // step, otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestWriteAndSetAudio(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player and indicator buttons. Play hands this playlist to the service and starts
     * it at the list's current index, or 0 without a list. Previous and next go through the
     * service only while it holds this playlist, and otherwise just move the local cursor and
     * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607187929_4bb0a66d7e");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying being true guarantees audioService is not null here.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                Playlist p = playlist;
                if (p != null) {
                    p.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                Playlist p = playlist;
                if (p != null) {
                    p.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing list or repeat mode counts as OFF, so the first tap always selects
            // ONE_TRACK.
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
            }
        }
    }

    /**
     * An invalid position yields an empty menu. Every entry uses the action as group id and the
     * position as item id, which is how onContextItemSelected recovers the position. The track
     * info entry appears only when the item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        Playlist p  = playlist;
        if (p != null) {
            if (p.isValidIndex(position)) {
                AudioItem audioItem = p.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(ITEM_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(ITEM_TYPE_CHANGE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(ITEM_TYPE_CHANGE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ITEM_TYPE_CHANGE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(ITEM_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id -1 marks menus not built by onCreateContextMenu and goes to the superclass. The
     * sound entries check write-settings access first and storage access second. Every handled
     * group returns true, even when nothing was done because a flag was off or an item was
     * missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case ITEM_TYPE_CHANGE_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()){
                        requestWriteAndSetAudio(REQUEST_CODE_CHANGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_CHANGE_RINGTONE, position);
                    }
                }
                break;
            }

            case ITEM_TYPE_CHANGE_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()){
                        requestWriteAndSetAudio(REQUEST_CODE_CHANGE_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_CHANGE_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }

            case ITEM_TYPE_CHANGE_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndSetAudio(REQUEST_CODE_CHANGE_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_CHANGE_ALARM_SOUND, position);
                    }
                }
                break;
            }

            // Share text comes from describeTrack; an empty result falls back to "listening to"
            // the station name chosen by themeColor.
            case ITEM_TYPE_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                String stationName = StationNames.getName(this, themeColor);
                                text = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Only stores the track and shows the progress dialog; onPrepareDialog for that dialog
            // starts the lookup.
            case ITEM_TYPE_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            // Builds a PLAY intent for AudioService that fires once the download completes. It
            // carries the index, playlist id, manager key prefix, title and a second PendingIntent
            // that reloads the saved playlist json. Each PendingIntent gets a fresh
            // RequestCodes.next() value, because PendingIntents that differ only in extras would
            // otherwise resolve to the same one. Live streams and items that are not downloadable
            // are skipped.
            case ITEM_TYPE_CACHE_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;

                        // Pending intent that starts playback once the download is complete.
                        Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }

                        // Attach a pending intent for loading the playlist
                        Intent loadIntent = Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1607187929_4bb0a66d7e_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent,0);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607187929_4bb0a66d7e");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queues the download without autoplay, through the bound service when present or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case ITEM_TYPE_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the request is silently
            // dropped.
            case ITEM_TYPE_CACHE_CANCEL: {
                Playlist p = playlist;
                if (p != null && audioCacheService != null) {
                    AudioItem audioItem = p.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Deletes the cached copy through the bound service or, when unbound, through a DELETE
            // intent to AudioCacheService.
            case ITEM_TYPE_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Delete file from cache
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case ITEM_TYPE_PLAY:
            case ITEM_TYPE_PLAY_AT_HOME: {
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607187929_4bb0a66d7e");
                break;
            }
            // Pause and stop act only when the service holds this playlist and the position is its
            // current track; otherwise the entry does nothing.
            case ITEM_TYPE_PAUSE: {
                boolean modify = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        modify = true;
                    }
                }
                if (modify) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case ITEM_TYPE_STOP: {
                boolean modify = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        modify = true;
                    }
                }
                if (modify) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track of this playlist playback stops and the cached progress goes
            // back to 0. For any other track only the progress is reset, and only when the cache
            // service is bound. The rows are redrawn whenever something changed.
            case ITEM_TYPE_PLAY_NEXT: {
                if (audioService != null && playlist != null) {
                    boolean queued = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        queued = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        queued = true;
                    }
                    if (queued) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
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

    /**
     * Delegates to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607187929_4bb0a66d7e_activity_title);

        // The controls come from a ViewStub swapped to radio_controls. NO_ID as inflated id lets
        // the inflated root keep the id from its own layout. A null inflation result hides the
        // stub.
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            View playerControls = playerStub.inflate();
            if (playerControls == null) {
                playerStub.setVisibility(View.GONE);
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
        SeekBar seekBarView = (SeekBar)findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // recyclerView must exist in the layout: later code calls getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /*
         * Setup state and menu
         */

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean startProgressTask = false;
        // Restores what onSaveInstanceState stored under the same keys. startProgressTask becomes
        // true when the info dialog was open or a lookup was pending, and this forces a fresh
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startProgressTask = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                startProgressTask = true;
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
                setTitleText(statusText);
            }

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is requested from its saved file, while
        // a plain one is built here from the four resource arrays and shown at once. When the
        // manager is busy, a fresh start only recomputes the flags, and the result arrives later
        // as a broadcast to the receiver registered in onStart.
        if (!Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_types,
                    R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: during a track info restore the maximum age is 0, otherwise one day,
                // 24*60*60*1000 = 86,400,000 ms.
                refreshPlaylist((showingTrackInfo || startProgressTask) ? 0 : (24 * 60 * 60 * 1000));
            } else {
                // Build playlist from resources without the file APIs
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1607187929_4bb0a66d7e/radio_playlist_52";
                builder = builder.addTracks(this,
                        R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_files,
                        R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_titles,
                        R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_descriptions,
                        R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_types,
                        R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_files);

                // Only refreshable if we have something to refresh
                refreshNeeded = playlistExpandable;
            }
            if (Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.isExpanding(this)) {
                // An expansion still running from before keeps its refresh animation; with no menu
                // yet it is remembered through progressActionPending.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the text colour from the toolbar theme until a toolbar
        // swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * The info dialog's OK and cancel clear showingTrackInfo so that recreation does not reopen
     * it. The progress dialog's cancel acts only while a task exists: it cancels the task, drops
     * the pending track and removes the dialog, so the next showDialog builds and prepares it
     * anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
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
                        });

                dialog = builder.create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Share is pinned or removed according to shareAction. Refresh stays only when refreshNeeded,
     * and an animation requested before the menu existed starts now. The rest is passed on to the
     * superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
    }

    /**
     * Cancels any running lookup and drops the pending track and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and expands the playlist again from resources. Share
     * prefers what the service is playing: title, with the placeholder no_track ignored, plus a
     * shareable uri. Next comes this list's current item, and last the station name. The shuffle
     * items leave handled false, so the superclass also sees them. Repeat items count as handled
     * only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh playlist
                saveListPosition();
                loadPlaylistFromResources();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607187929_4bb0a66d7e");
                break;
            }

            case R.id.share: {
                handled = true;
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    String stationName = StationNames.getName(this, themeColor);
                    text = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The scroll position and playback state are saved on every pause, so restoreListPosition
     * finds a recent value.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section of heading, divider and text is shown only when its text
     * is non-empty and hidden otherwise. The whole fill is skipped unless showingTrackInfo is set.
     * An empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0){
                                text.setText(trackInfoTitle);
                            } else {
                                text.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (trackInfoArtistHeading != null) {
                                trackInfoArtistHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistLine != null) {
                                trackInfoArtistLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistText != null) {
                                trackInfoArtistText.setText(trackInfoArtist);
                                trackInfoArtistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoArtistHeading != null) {
                                trackInfoArtistHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistLine != null) {
                                trackInfoArtistLine.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistText != null) {
                                trackInfoArtistText.setVisibility(View.GONE);
                            }
                        }
                        View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (trackInfoAlbumHeading != null) {
                                trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumLine != null) {
                                trackInfoAlbumLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumText != null) {
                                trackInfoAlbumText.setText(trackInfoAlbum);
                                trackInfoAlbumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoAlbumHeading != null) {
                                trackInfoAlbumHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumLine != null) {
                                trackInfoAlbumLine.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumText != null) {
                                trackInfoAlbumText.setVisibility(View.GONE);
                            }
                        }
                        View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (trackInfoYearHeading != null) {
                                trackInfoYearHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearLine != null) {
                                trackInfoYearLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearText != null) {
                                trackInfoYearText.setText(trackInfoYear);
                                trackInfoYearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoYearHeading != null) {
                                trackInfoYearHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoYearLine != null) {
                                trackInfoYearLine.setVisibility(View.GONE);
                            }
                            if (trackInfoYearText != null) {
                                trackInfoYearText.setVisibility(View.GONE);
                            }
                        }
                        View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (trackInfoShoutcastHeading != null) {
                                trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutcastLine != null) {
                                trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutcastText != null) {
                                trackInfoShoutcastText.setText(trackInfoShoutcast);
                                trackInfoShoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoShoutcastHeading != null) {
                                trackInfoShoutcastHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutcastLine != null) {
                                trackInfoShoutcastLine.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutcastText != null) {
                                trackInfoShoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (trackInfoDescriptionHeading != null) {
                                trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionLine != null) {
                                trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionText != null) {
                                trackInfoDescriptionText.setText(trackInfoDescription);
                                trackInfoDescriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView
                                        = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; scrolling before layout would have no content to move.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (trackInfoDescriptionHeading != null) {
                                trackInfoDescriptionHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionLine != null) {
                                trackInfoDescriptionLine.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionText != null) {
                                trackInfoDescriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            // Runs each time the progress dialog is shown and picks the lookup. A live stream with
            // a new uri gets a StreamInfoTask, and a known uri goes straight to the basic dialog.
            // An asset is read through a file descriptor, and any other track goes to
            // RemoteTrackInfoTask. Each path stores its task so cancelling can stop it.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask.DownloadListener completion = new Shoutcastradio_1607187929_4bb0a66d7e_DownloadListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(completion);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        TrackInfoCallback completion = new Shoutcastradio_1607187929_4bb0a66d7e_TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(completion);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                // The asset path is the playlist folder plus the uri, for example
                                // folder "audio" and uri "a.mp3" give "audio/a.mp3"; without a
                                // list the default folder is used, and an empty folder leaves the
                                // uri alone.
                                String audioFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                // A missing asset throws IOException and falls back to the basic
                                // dialog below.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                // Show the dialog from the main thread.
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(completion);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending track, for example after recreation lost it, the empty
                    // progress dialog is removed from the main thread.
                    if (mainHandler != null) {
                        // Dismiss the dialog from the main thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                trackInfoTask = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant completes the stored request through setAsRingtone with the stored position; an
     * empty result array (a cancelled request) or a denial does nothing. The pending fields are
     * cleared in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CHANGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_CHANGE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_CHANGE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Runs only for expandable playlists. EXPANDED expands again from resources, SAVED reloads the
     * saved file if under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                // Load expanded playlist if file exists and is less than a day old
                refreshPlaylist(24 * 60 * 60 * 1000);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate. The scroll offset is captured only while the info dialog
     * is open and its scroll view exists; otherwise the last stored value is kept. The pending
     * track is saved only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * The audio service is bound with a START intent unless a bind is already outstanding, and the
     * cache service whenever cacheBound is false. The three local receivers are registered only
     * when their fields are null, which onStop guarantees, so each is registered once per start.
     * updatePlaybackUi then uses whatever service reference is still held; the connection callback
     * refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type from preference
        playerType = PodcastPreferences.getPlayerType(this);

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless a save is already running. The rest releases, in
     * turn, what onStart acquired: the sync task is cancelled, both services unbound and all
     * receivers removed. Progress posts stop, blinking stops, and the cached title and seek views
     * are forgotten so later lookups find fresh views. audioService itself is left set.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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

        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        stopTimeBlink();

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the player background alone; the theme text colour is passed on, where
     * -1 again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeTextColor){

        if(color != -1){
            swatchColor = color;
            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(playerLayout != null){
                playerLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(themeTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Helpers
     */

    private boolean canWriteSettings() {
        // Below Android M no runtime grant exists for writing settings, so the answer is always
        // true; from M onward Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * On each tick the time text becomes visible when timeBlinking is true and invisible when
     * false, then the flag flips. The pause handlers start it, and stopTimeBlink forces the text
     * visible again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (timeBlinking) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinking = !timeBlinking;
            }
        }
    });

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Does nothing, timer included, while timeView has not been resolved.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeView != null) {
            timeBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A stored "PLAYLIST_MODE" wins and must name a ShuffleMode constant, since valueOf throws for
     * any other string. Without a stored mode the local list, then the service, then SEQUENTIAL
     * supply it.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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

    /*
     * Service support
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, which may be empty, hence the null
        // checks. It refreshes the UI and starts blinking when our list is paused. The service
        // gets this list when its own is missing or empty; when both name the same playlist the
        // activity adopts the service's object, so cursor and state are shared. A pending autoplay
        // then runs, with an explicit index winning over track 0.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null){
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        // Pass our playlist to audio service for first time or if queue size is zero
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Use the service's track list
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the adapter's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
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
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /*
     * Cache service support
     */

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isCurrentPlaylistPlaying() ? audioService : null;
        }
    };

    /**
     * The cache switches to the shared "audio_cache.dat" and merges this station's own cache file
     * into it. Only then does the sync task start, since it reads the merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1607187929_4bb0a66d7e_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1607187929_4bb0a66d7e.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flags are cleared; audioCacheService keeps its reference until onStop.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * True whenever the service holds a list that isSamePlaylist as this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Registers a playlist built without tracks, carrying only name, source, modes and owner, as
     * the manager's current playlist. It then asks the manager to expand the four resource arrays
     * and save the result to the json file. The PLAYLIST_EXPANDED broadcast delivers the list, and
     * that broadcast or ERROR_EXPANDING stops the refresh animation started here.
     */
    private void loadPlaylistFromResources() {

        // Expand the playlist asynchronously using the service.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.class);

        // Initialize the playlist resources
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Shoutcastradio_1607187929_4bb0a66d7e/radio_playlist_52";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Fill in the playlist resources
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1607187929_4bb0a66d7e_track_types);

        String expandedFilename = "Shoutcastradio_1607187929_4bb0a66d7e_playlist.json";
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", expandedFilename);

        // Save the expanded playlist afterwards
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /*
     * Refresh action support
     */

    private void startRefreshAnimation() {
        // With no menu item yet the request is remembered in progressActionPending, and
        // onCreateOptionsMenu starts the animation when it builds the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /*
     * List support
     */

    private void refreshAdapter() {
        // Fill in adapter based on playlist
        if (recyclerView == null) return;

        // The first call creates the adapter with the activity as both item click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1607187929_4bb0a66d7e));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay runs only when the service is stopped, or paused on a different playlist;
        // playing, or paused on this list, leaves playback alone. The request is consumed either
        // way, so for example a saved index 3 arriving while the service plays does not start
        // later.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean canPlay = false;
                    boolean forCurrentPlayong = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        canPlay = true;
                    } else if (audioService.isPaused()) {
                        if (!forCurrentPlayong) {
                            canPlay = true;
                        }
                    }
                    if (canPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    boolean canPlay = false;
                    boolean forCurrentPlayong = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        canPlay = true;
                    } else if (audioService.isPaused()) {
                        if (!forCurrentPlayong) {
                            canPlay = true;
                        }
                    }
                    if (canPlay) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Shared file that holds shuffle and repeat modes; list position uses the activity's own
     * preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first-visible index, or 0 when none was saved.
     */
    private void restoreListPosition() {
        int positionIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            positionIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The playback state name and
            // current index are written alongside the position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /*
     * Broadcast receivers
     */


    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist. For STATE_CHANGED the
         * STATE extra must name a PlaybackState, since valueOf throws for null or unknown names.
         * Preparing shows the title and resets time, Playing refreshes everything, Paused blinks
         * the time, and Stopped resets the bar and clears a real title. The rows are redrawn after
         * any state change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // A broadcast related to another playlist, not the one we are displaying.
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }

                    case Stopped: {
                        // Clear seekbar
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar
                if (seekBar != null) {
                    // The seek position defaults to 0 when missing, and the same value drives both
                    // the bar and the formatted time.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                // Empty text shows the no_track placeholder. While stopped, a real title already
                // on screen is blanked instead of replaced.
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    AudioService service = audioService;
                    if (service != null) {
                        if (service.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change.
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is written only while titleView is
     * null, which holds after onStop or playTrackAt. A position of -1 shows "0:00". While playing,
     * any pending progressUpdater is removed before one is posted a second later, so only one
     * chain of updates runs.
     */
    private void updatePlaybackUi() {

        AudioService service = audioService;
        if (service != null) {

            // We are connected to the service, but we may be playing something else,
            // so see if it's our playlist first.
            boolean forCurrentPlayong = isCurrentPlaylistPlaying();
            if (forCurrentPlayong) {
                // Set title text to current item, if any, or to stop string.
                if (service.hasCurrentTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        positionText = TimeFormatter.format(position);
                    } else {
                        positionText = "0:00";
                    }
                    setTimeText(positionText);

                    // Sync progress to ensure it is posted at the next interval
                    if (service.isPlaying()) {
                        if (timeView != null) {
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                // Update play/pause buttons
                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

    /**
     * Reads the position each second and updates the time text and, when present, the seek bar; a
     * -1 position still reaches setProgress, which the bar clamps. It posts itself again only
     * while the service is playing, so pausing or stopping ends the chain.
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
                        // Call again to post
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
                        // Call again to post
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The manager's static current playlist is set to this list before the SAVE intent starts, so
     * the service writes this exact object to the json file.
     */
    private void savePlaylist() {
        // Save the playlist to a file
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.action.SAVE");
        intent.setClass(this, Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607187929_4bb0a66d7e_playlist.json");
        Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lower-cases the base name and adds a suffix: "Radio" becomes "radio_event".
     */
    private static String analyticsEventName() {
        String name = "Radio";
        name = name.toLowerCase() + "_event";
        return name;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do for this broadcast.
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do for this broadcast.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * For LOADED and EXPANDED, track_change is computed before the list is replaced: true when
         * the service has no list or holds the old one. The saved repeat mode, OFF by default, and
         * the current shuffle mode are applied. The list is reconciled and shown, and the service
         * gets it again when track_change is set. Only LOADED saves, since expansion saves by
         * itself. NOT_LOADED falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean track_change = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    track_change = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist starts with the saved repeat mode, else off, and the
                    // current shuffle mode, whatever was saved with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistAndStart(playlist);
                    refreshAdapter();

                    savePlaylist();

                    // track_change can be true only when audioService was not null above, so the
                    // call is reached with a service.
                    if (track_change) {
                        // Update tracklist in service, but don't play
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean track_change = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    track_change = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1607187929_4bb0a66d7e_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistAndStart(playlist);
                    refreshAdapter();

                    if (track_change) {
                        // Update tracklist in service, but don't play
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607187929_4bb0a66d7e.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING is acted
                    // on, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updatePlaylistAndStart(Playlist p) {
        // If controlling the same list, set current to corresponding position in new list
        if (audioService != null && p != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.prepare is called before the service's list is compared with this
                // activity's list.
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    // A different playlist makes the method return early, so the service keeps its
                    // own list and p is not handed over.
                    if (!currentPlaylist.isSamePlaylist(p)) {
                        return;
                    }
                    int position = currentPlaylist.getCurrentIndex();
                    // The service's cursor is trusted only when its item equals the service's
                    // current item. Otherwise that item is looked up in p by item, then by uri.
                    // For example a current uri at index 5 of the old list and index 7 of p moves
                    // p's cursor to 7; no match leaves p's cursor as it was.
                    if (position == -1 || !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = p.indexOf(audioItem);
                            if (position == -1) {
                                position = p.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (p.isValidIndex(position)) {
                        p.setCurrentIndex(position);
                    }
                }
                // p takes the service's playback state so its rows show the same state.
                p.playbackState = audioService.getState();
            }

            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles the cache records of each item in the activity's playlist with the files on disk
     * and with playback, on a background thread, checking for cancellation between items. With a
     * player it also queues waiting downloads when connected and rewrites play states. Without one
     * it only fixes the cached flags. onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1607187929_4bb0a66d7e activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (currentPlaylist != null && cacheService != null) {
                boolean autoDownload = NetworkState.isConnected();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean forCurrentPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so isCurrent
                    // compares each row against that empty item.
                    AudioItem currentItem = forCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // An entry flagged available is unflagged when its file is gone.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!forCurrentPlaylist || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (forCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState playingStatus;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        playingStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // record as it was.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task changes
            // nothing on screen.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
