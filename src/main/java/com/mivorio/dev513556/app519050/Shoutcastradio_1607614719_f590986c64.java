/*
 * Shows one radio station list in a RecyclerView and drives playback by sending action intents to
 * a bound AudioService, while a bound AudioCacheService keeps per-track download records. The list
 * is either built at once from resource arrays or, when those arrays are expandable, loaded or
 * expanded by the PlaylistManager service, whose results come back as local broadcasts that
 * replace the playlist field and hand it to the audio service. onStart binds both services and
 * registers three receivers; onStop saves the list, cancels the cache task, unbinds and
 * unregisters them, so most UI updates depend on the service fields set by the connection
 * callbacks. Context-menu and toolbar actions cover a track-info dialog fed by background lookups,
 * sharing, cache control and ringtone setting, which passes through write-settings and
 * storage-permission steps tracked by pendingRequestCode and pendingTrackIndex.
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
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so the adapter reports plain track indices that are then used to index
 * playlist.
 */
public class Shoutcastradio_1607614719_f590986c64 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialog path: showDialog builds a dialog once in onCreateDialog and
     * refills it in onPrepareDialog each time it is shown. Showing DIALOG_PROGRESS starts a
     * lookup, and the lookup's result later shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The codes 1 to 3 serve both as pendingRequestCode values and as the runtime-permission
     * request codes, so onRequestPermissionsResult can map a grant straight back to a ringtone
     * type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult tests for it to
     * resume the stored ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. Each menu item carries the action in its group id and the track
     * index in its item id, and onContextItemSelected switches on the group.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_AREA = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra on the start and play
     * intents, so the service knows which player this list belongs to.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable hands
     * it the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean firstRun = true;
    /**
     * Station index used for the share fallback text; -1 means none chosen yet, and onCreate
     * replaces it with StationNames' default index.
     */
    int themeIndex = -1;

    /**
     * Set when a spinner start was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the start, and the flag survives recreation through the saved
     * state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean hasRefresh;

    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string to tell a real title from the placeholder.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * The ringtone action and track index waiting for a permission or write-settings answer. -1 in
     * both means nothing is pending, and each exit path of the permission flow resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the swatch colour; secondaryColor follows iconColor unless the toolbar theme gives an
     * accent colour.
     */
    private int iconColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The list shown by the adapter. onServiceConnected may swap it for the service's own instance
     * of the same playlist, after which index changes made here are seen by the service too.
     */
    private Playlist playlist;
    private TrackInfoHolder connectionTask;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindPending marks a bindService call already
     * made, so onStart and playTrack don't bind twice. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService in onStart and is set again on connection; onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    private CacheRefreshTask cacheTask;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches checked both when building the context menu and when handling its items;
     * with the first three false, the ringtone, notification and alarm entries are not added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on every blinker tick to make the time text blink while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed, then reset to -1, once both playlist and audioService exist.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are ready; cleared in onCreate
     * and wherever auto-play is consumed.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the track arrays describe a list that PlaylistManager has to load or expand rather
     * than one built in onCreate; it gates saving in onStop and reloading in onRestart.
     */
    private boolean expandable;
    /**
     * Contents of the track-info dialog, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can restore the dialog after recreation.
     */
    boolean trackInfoShowing;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * Item whose info is being looked up; set before showing DIALOG_PROGRESS and cleared when the
     * lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * A stream URL equal to this value skips the network lookup in onPrepareDialog. Declared
     * volatile, so a write from any thread is seen by later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Helper for getting text describing an item.
     * @return Text for the item.
     */
    private String getListeningText(final AudioItem currentItem) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, then appends
        // the URL when the item shows it. For example, title "Song", artist "Band" and year "1999"
        // give "Song (Band, 1999)". Without a title only the URL is used. The result is
        // wrapped in the listening_to string unless it is empty.
        String status = "";

        final AudioItem item = currentItem;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // Album, artist and year are joined in that order with ", ", so album "Live"
                    // and artist "Band" without a year give "Song (Live, Band)".
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL is appended after a space only for items that report a shareable URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                status = title;
            } else {
                // With no title the bare URI is used; an empty or null URI leaves status as "".
                if (item.uri != null && item.uri.length() > 0) {
                    status = item.uri;
                }
            }
        }

        // An empty result is not wrapped, so callers can test length() == 0 and fall back to the
        // station name.
        if (status.length() > 0) {
            status = getString(R.string.listening_to, status);
        }

        return status;
    }

    /**
     * Check the storage permission, then set the ringtone.
     * @param requestCode Permission request code.
     * @param trackIndex Track index.
     */
    private void requestRingtoneAndSet(int requestCode, int trackIndex) {
        // The pair is stored first because the dialog listeners, onRequestPermissionsResult and
        // onActivityResult all read it after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, either a rationale dialog or the system prompt is shown, and
        // the flow continues in onRequestPermissionsResult with the stored track index.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so onRequestPermissionsResult receives the
                                // same code that chose the ringtone type.
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1607614719_f590986c64.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pair, so a later permission or settings
                                // result cannot start a stale request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        buttonListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // With permission already granted, the code maps to a RingtoneManager type; any other code
        // starts nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after starting the service so the same request cannot run twice.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Start a request to load the playlist.
     * @param maxAgeMilliSecs Maximum acceptable age for cached playlist.
     */
    private void startPlaylistLoad(final long maxAgeMilliSecs) {
        // Asks PlaylistManager to load the saved JSON list, accepting a saved copy no older than
        // maxAgeMilliSecs. PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
        // which starts an expand instead.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1607614719_f590986c64_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1607614719_f590986c64_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Show information on a track.
     */
    /**
     * The lookup is over (Shoutcastradio_1607614719_f590986c64_TrackInfoCallback, Shoutcastradio_1607614719_f590986c64_ShowTrackInfoTask): no task runs any more.
     */
    void hideTrackInfoProgress() {
        // With the field null, cancelling the progress dialog and onDestroy have nothing to
        // cancel.
        infoTask = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more.
     */
    void resetTrackInfoState() {
        pendingItem = null;
    }

    /**
     * Called when a stream lookup finishes or is skipped. The task and pending item are cleared at
     * once, and the dialog work is posted to the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String description = "";
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by identity; it is what onPrepareDialog
                    // passes when the lookup is skipped, and it leaves only the item title.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the description is the item title, a blank line, then
                        // the song, for example "Station\n\nArtist - Song".
                        if (info.getSongTitle().length() > 0) {
                            description = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            description = item.title;
                        }
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        description = item.title;
                    }
                    trackInfoTitle = description;
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so they are emptied and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts scrolled to the top; trackInfoShowing makes
                    // onSaveInstanceState keep the dialog open across recreation.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode for the playlist.
     * @param shuffleMode Shuffle mode.
     * @param toastText Optional text to be displayed when the shuffle mode is changed.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The mode goes to the local list, the service's list and the "PLAYLIST_MODE" preference;
        // getPlaybackMode reads the preference first, so it wins when a list is next built or
        // loaded.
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Set the repeat mode for the playlist.
     * @param repeatMode Repeat mode.
     * @param toastText Optional text to be displayed when the repeat mode is changed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service applies the mode itself, the local list copies it, and "REPEAT_MODE" is read
        // back by PlaylistManagerReceiver when a list is loaded or expanded.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Show a dialog to ask for a permission.
     * @param message Permission request message.
     * @param buttonListener Button press listener.
     * @param cancelListener Cancel listener.
     */
    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener buttonListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which switches on the button id; dismissing with back
        // or outside the dialog calls only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the play and pause buttons.
     * @param isPlaying True if playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and holds this activity's list;
        // playing any other list shows the play button.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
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

    private boolean isNewBadHtml(final String url) {
        // False for a null URL; with lastBadHtml null, any non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Determine if the cached file at the given path exists.
     */
    private boolean isCachedFile(AudioCacheService service, String path) {
        // Checks the file at the cache service's path for the cached name; a null service or an
        // empty name counts as not cached.
        return service != null && path != null && path.length() > 0
                && new File(service.getCachePath(path)).exists();
    }

    /**
     * Request to allow write settings permission.
     * @param requestCode Request code.
     * @param trackIndex Track index.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        // Used on systems that need the user to allow writing settings. The positive button opens
        // that screen for this package, and onActivityResult with REQUEST_WRITE_SETTINGS retries
        // requestRingtoneAndSet with the stored pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev513556.app519050");
                        writeSettingsIntent.setData(uri);
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                buttonListener,
                cancelListener);
    }

    /**
     * Keep the service's playlist state in step with a newly loaded playlist.
     * @param newList Newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Hands a freshly loaded list to the service. If the service holds a different playlist
        // that is not the same as newList either, the method returns and the service keeps its own
        // list.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list already matches the local list, the index step is skipped
                // and only the state is copied.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Preserve the current index.
                    int currentIndex = serviceList.getCurrentIndex();
                    // If the service has no index, or its item at that index is not its current
                    // item, the current item is found in newList by equality, then by URI.
                    // Example: current item at index 4 in the service but index 2 in newList gives
                    // 2.
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try to match using the URL.
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in newList, such as -1, leaves newList's own
                    // index unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // newList takes the service's playback state so the adapter shows the right state
                // for its rows.
                newList.playbackState = audioService.getState();
            }
            // Reached when the service has no list, its list matches, or it is the same playlist;
            // the service then plays from newList.
            audioService.setPlaylist(newList);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Show a toast.
     * @param toastText Text to show in toast.
     *                  Toast is only shown if text value is provided.
     */
    private void showToast(String toastText) {
        // One Toast is reused, so quick mode toggles replace the text instead of queueing several
        // toasts.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Update the colour of the toolbar elements.
     * @param color Foreground color, or -1 to use the toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute is missing (0),
        // iconColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // secondaryColor starts as the icon colour and becomes the theme's accent colour when a
        // toolbar theme exists.
        secondaryColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        // Tints play, pause and stop icons and colours the title and time text; each view is
        // skipped when absent from the layout.
        ImageView imageView = ((ImageView) findViewById(R.id.play));
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = ((ImageView) findViewById(R.id.pause));
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Start an intent to run the SetRingtone service.
     * @param trackIndex Index of selected track in playlist.
     * @param ringtoneType Ringtone type.
     *                     RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and the device can make calls unless the type is not a ringtone. Each failure
        // shows a long toast and starts nothing.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a ringtone.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, playlist folder and ringtone type go to SetRingtoneService;
                        // its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily, since onStop and the layout inflation order can leave the
        // field null.
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Start playing a track of the playlist.
     * @param index Index of the track.
     */
    private void playTrack(int index) {
        // The index is set on the local list first, so the service gets a list already pointing at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so recyclerView must exist; without an adapter or
        // service nothing plays.
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            // Auto-play is switched off on the service before it receives the play intent for the
            // chosen index.
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view reference makes updatePlaybackUi look the title view up again and
            // write the service's track title.
            titleText = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                // When not bound, the play intent itself is used to bind; onServiceConnected then
                // refreshes the UI.
                bindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the track title.
     * @param title Title of current track.
     */
    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the title view is missing, so it can be saved
        // and restored.
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Get the name of the ringtone type.
     * @param ringtoneType Ringtone type.
     * @return Name of the ringtone type in the current locale.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Get the event name for analytics.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Start the playlist expand service.
     */
    private void startPlaylistExpand() {
        // Stores a named, empty descriptor list as PlaylistManager's current playlist, then sends
        // EXPAND with the four resource array ids. The manager saves the result itself, and
        // PLAYLIST_EXPANDED stops the spinner started at the end of this method.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1607614719_f590986c64_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1607614719_f590986c64/radio_playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the saved preference, with repeat reset to OFF; the receiver
        // reapplies both modes when the expanded list arrives.
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1607614719_f590986c64_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1607614719_f590986c64_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1607614719_f590986c64_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1607614719_f590986c64_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1607614719_f590986c64_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1607614719_f590986c64_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void updateTrackList() {
        // Does nothing before onCreate has set the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is created once; later calls hand it the new playlist instead of replacing
        // it.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1607614719_f590986c64);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position comes from the activity's own preferences, where saveListPosition stored
        // it.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on a different list, so
            // current playback is not interrupted. The request is dropped either way once playlist
            // and service both exist.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One preference file holds "PLAYLIST_MODE" and "REPEAT_MODE", so the modes outlive the
        // activity.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // Order: saved preference, then the local list's mode, then the service's mode, then
        // SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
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

    private void restoreListPosition() {
        // Missing "listIndex" gives 0, the top of the list.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int visibleIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    // Playback state and current index are stored next to the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist as this activity, whether it is playing,
        // paused or stopped.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 writing settings needs no grant at run time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Determine if the device can make phone calls.
     * Assume that devices with no phone type are configured only for wi-fi,
     * so they are not able to make phone calls.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE blocks ringtone
        // setting.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Determine if the external storage (e.g. SD card) is mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        // Only MEDIA_MOUNTED counts; read-only and other states return false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Start the refresh spinner.
     */
    private void startRefreshSpinner() {
        // Before onCreateOptionsMenu has created the item, the request is kept in refreshSpinning
        // and replayed there.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Stop the refresh spinner.
     */
    private void stopRefreshSpinner() {
        // The flag is cleared whether or not the item exists, so onCreateOptionsMenu won't start
        // it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Update the title, time and buttons from the audio service.
    private void updatePlaybackUi() {
        // Nothing is updated while the service is missing or holds another list.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view reference was cleared, as in playTrack
                // and onStop, so broadcast titles are not overwritten.
                if (titleText == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                // A position of -1 means no position, shown as 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeText != null) {
                    // Removing before posting keeps a single one-second progress chain instead of
                    // two ticking side by side.
                    timeText.removeCallbacks(progressRunnable);
                    timeText.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save updated playlist to file.
     */
    private void savePlaylist() {
        // The list goes to PlaylistManager through its static setter before the SAVE intent, so
        // the service saves this exact list to the JSON file.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1607614719_f590986c64_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1607614719_f590986c64_playlist.json");
        Shoutcastradio_1607614719_f590986c64_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices, such as -1, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607614719_f590986c64");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Without a playlist or for an invalid index no items are added. Every item's id is the
        // track index, which onContextItemSelected reads back.
        if (playlist == null || playlist.isValidIndex(index) == false) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device that can make calls.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1607614719_f590986c64_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once writing settings is allowed, the full request runs again because storage permission
        // may still be missing; a refusal clears the pending pair.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the local list to the service and plays its current index, or 0 when there is
        // no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607614719_f590986c64");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list it changes track; otherwise only the local index
            // moves and the rows redraw, with no playback.
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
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
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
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
            // Toggles between two modes; any mode other than SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. With no playlist or a null mode the start is
            // OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            final int firstToast = R.string.repeating_current_song;
            final int secondToast = R.string.repeating_all_songs;
            final int thirdToast = R.string.repeat_is_off;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(firstToast));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(secondToast));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(thirdToast));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        // The item id carries the track index; -1 marks an item not built with a track and goes to
        // the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // right lookup for it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings permission is asked first; requestRingtoneAndSet then deals
                    // with storage permission.
                    if (canWriteSettings()) {
                        requestRingtoneAndSet(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAndSet(REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAndSet(REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    String status = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            status = getListeningText(item);
                            // With no title or URI the text falls back to the station name for
                            // themeIndex.
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                        StationNames.getName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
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
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Live streams and items that can't be downloaded are skipped without a
                    // message.
                    if (item != null && item.isDownloadable() && item.type.isLiveStream() == false) {
                        // The play intent and the load intent get different RequestCodes values,
                        // so their two PendingIntents stay separate.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1607614719_f590986c64_PlaylistManager.getActionPrefix());
                        // The title goes on the play intent only when non-empty.
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        // A pending load intent rides along so the list can be reloaded from the
                        // JSON file when the cached track is played.
                        Intent loadIntent = Shoutcastradio_1607614719_f590986c64_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1607614719_f590986c64_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent,
                                0);
                        serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoPlayIntent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same auto-play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607614719_f590986c64");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && item.type.isLiveStream() == false) {
                        Intent cacheIntent = null;
                        // Without a bound cache service the download starts through an intent with
                        // AUTOPLAY false; when bound it is queued.
                        if (cacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_CACHE: {
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_AREA:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607614719_f590986c64");
                break;
            // Pause and stop act only when the service holds this list and the chosen row is its
            // current track.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case MENU_GROUP_RESET:
                boolean refresh = false;
                // For the current track of the service's list, playback stops and the cached
                // progress goes to 0. For another row only the progress is reset, and only when
                // the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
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
            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Deletes through the bound service, or through a DELETE intent when not
                        // bound.
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Handled groups return true even when a guard stopped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607614719_f590986c64_activity_title);

        // The bottom controls come from radio_controls inflated into the stub; NO_ID keeps the ids
        // the later findViewById calls look for.
        ViewStub bottomAppbarToolbar = (ViewStub) findViewById(R.id.music_controls);
        if (bottomAppbarToolbar != null) {
            bottomAppbarToolbar.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            bottomAppbarToolbar.setInflatedId(View.NO_ID);
            View inflated = bottomAppbarToolbar.inflate();
            // If inflation returns null, the stub is hidden.
            if (inflated == null) {
                bottomAppbarToolbar.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and wired to onClick.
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

        // The layout must contain R.id.recycler; later code uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }
        // Dialog and toolbar state is restored before the load decision, since a restored dialog
        // changes the maximum age passed to the load.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            hasRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after rotation doesn't start it
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If PlaylistManager is already busy, no new request is sent; the result arrives through
        // the receiver registered in onStart.
        boolean expanding = Shoutcastradio_1607614719_f590986c64_PlaylistManager.isLoadingOrExpanding(this);
        if (expanding == false) {
            expandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1607614719_f590986c64_track_types,
                    R.array.Shoutcastradio_1607614719_f590986c64_track_files);
            if (expandable) {
                hasRefresh = true;
                // Loads accept a saved list up to one day old; while a track-info dialog or lookup
                // is restored, 0 is passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (trackInfoShowing || pendingItem != null) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Create the playlist using the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1607614719_f590986c64/radio_playlist_24";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        R.array.Shoutcastradio_1607614719_f590986c64_track_files,
                        R.array.Shoutcastradio_1607614719_f590986c64_track_titles,
                        R.array.Shoutcastradio_1607614719_f590986c64_track_descriptions,
                        R.array.Shoutcastradio_1607614719_f590986c64_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1607614719_f590986c64_track_types,
                        R.array.Shoutcastradio_1607614719_f590986c64_track_files);
                hasRefresh = expandable;
            }
            // A running expand keeps the spinner going across recreation.
            if (Shoutcastradio_1607614719_f590986c64_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies others.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup, forgets the item and removes the dialog so
                // the next showDialog builds a fresh one; with no task, cancelling only dismisses.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                int title = R.string.track_info_dialog_title;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from restoring a
                                // dialog the user closed.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced onto the toolbar with its icon, or removed when the share menu is
        // disabled.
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
        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (hasRefresh) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only a toast is shown for this action.
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                handled = true;
                // The scroll position is saved first, so updateTrackList can restore it when the
                // expanded list arrives.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607614719_f590986c64");
                break;
            }
            // handled stays false, so the base class also sees the shuffle items.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Repeat items count as handled only when a playlist exists; otherwise the base class
            // gets them.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.stop:
            {
                handled = true;
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            }
            case R.id.share:
            {
                // Prefers the service's current title, skipping the no_track placeholder, plus a
                // shareable URI; this uses whatever list the service holds. Without a current
                // service track, the local current item is used, and the station name is the last
                // fallback.
                String status = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    status = getListeningText(currentItem);
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are stored each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections shows its heading, divider and text only when its text is
            // non-empty; an empty title shows track_has_no_title instead.
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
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

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring trackInfoScrollY.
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
        } else if (id == DIALOG_PROGRESS) {
            // Picks the lookup for the pending item: stream info for live streams, file metadata
            // for assets, a remote lookup otherwise. Each path stores the task in infoTask so it
            // can be cancelled.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadHtml is not fetched again; the empty info shows the
                    // dialog with just the title.
                    boolean startTask = isNewBadHtml(item.uri);
                    if (startTask) {
                        pendingItem = item;
                        StreamInfoTask.DownloadListener streamCompleted = new Shoutcastradio_1607614719_f590986c64_DownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCompleted);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        StreamInfo info = StreamInfo.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback completed = new Shoutcastradio_1607614719_f590986c64_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(completed);
                        infoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            // Assets sit under the playlist folder: folder "radio" with URI
                            // "a.mp3" opens "radio/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Shoutcastradio_1607614719_f590986c64_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(completed);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, as when the lookup ended before recreation, the dialog
                // removal is posted so it runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // A grant starts the service for the stored track index; an empty result array, as on an
        // interrupted request, starts nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared for every request code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: EXPANDED expands again and SAVED reloads a copy up
        // to a day old; other statuses do nothing.
        if (expandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1607614719_f590986c64_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise no position is saved and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", hasRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Binds with a START intent carrying the player type; bindPending stops playTrack from
        // binding again before the connection arrives.
        if (serviceBound == false && bindPending == false) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null,
                    Shoutcastradio_1607614719_f590986c64.this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // onStart and not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered and nulled in onStop, which
        // keeps the two calls paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once when the service is already bound from an earlier start.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless PlaylistManager is already saving or
        // expanding.
        if (expandable && Shoutcastradio_1607614719_f590986c64_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // A bind still pending is also unbound, so no connection outlives the stop.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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
        // Progress ticks and blinking stop, and the time is left visible for the next start.
        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (timeText != null) {
            timeText.setVisibility(View.VISIBLE);
        }
        // Clearing the reference makes updatePlaybackUi fetch the title again after the next
        // onStart.
        titleText = null;
        seekBar = null;
        // The spinner is stopped so it isn't left running while the activity is hidden.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background as is; the foreground goes to
        // applyToolbarColor, where -1 means the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = ((LinearLayout) findViewById(R.id.music_controls));
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isActive is worked out against the old list, before playlist is replaced. It is
                // false with no service, or when the service holds a non-null list that isn't this
                // one; a service with no list counts as active.
                boolean isActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isActive = false;
                }
                // An unknown saved repeat name makes valueOf throw IllegalArgumentException.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The loaded list is read from PlaylistManager's static holder, not from the
                // broadcast.
                Playlist newList = Shoutcastradio_1607614719_f590986c64_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // A loaded list starts with the saved repeat mode, else off, and the shuffle
                    // mode from getPlaybackMode, whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service list is synced before updateTrackList, since that may start
                    // auto-play on the service.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    // Save the current playlist to a JSON file.
                    savePlaylist();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    // A paused service on this list makes the time text blink.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved list, the list is built again from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except the list is not saved here, since the expand
                // request asked the manager to save it, and the spinner stops even when no list
                // arrived.
                boolean isActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isActive = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newList = Shoutcastradio_1607614719_f590986c64_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607614719_f590986c64.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING needs a reaction, stopping the spinner; an unknown status
                // name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private ServiceConnection serviceConnection = new ServiceConnection() {
        /** Called when service is connected. */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this list starts the blinking time text.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list for the same playlist replaces the local one, so both
                // share a single instance; a null or empty service list gets the local list. A
                // different non-empty list is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }
                // Auto-play here plays at once, without the stopped-or-paused check that
                // updateTrackList makes.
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

        /** Called when service is disconnected. */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Returns null while the service holds another list, so dragging the bar can't move
            // that list's track.
            return isCurrentPlaylistPlaying() ? audioService : null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        /** Called when service is connected. */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service switches to its shared record file and merges this station's file
            // before CacheRefreshTask checks the records against the playlist.
            cacheService = (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Shoutcastradio_1607614719_f590986c64_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Shoutcastradio_1607614719_f590986c64.this;
            cacheTask.execute();
        }

        /** Called when service is disconnected. */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            connectionTask = null;
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; the Paused state starts
            // the blinker, and stop, prepare, play and onStop halt it.
            if (timeText != null) {
                if (timeBlinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Updates bar and time once and schedules itself again after 1000 ms while the service
            // plays, posting on the seek bar or, without one, on the time text.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's list.
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.PlaybackState constant; an unknown
                // name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar, time and buttons, ends blinking and blanks the title
                    // unless it already shows the no_track placeholder.
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button and resets bar and time
                    // for the coming track.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // Playing restarts the progress chain through updatePlaybackUi and ends
                        // blinking.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Every state change redraws the rows so each one shows its current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The time follows the broadcast position; the bar moves too when present, and a
                // missing extra means 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real title is replaced by "",
                // which keeps the title blank after Stopped.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't show the track title while stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // A service error message takes the title's place.
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs on a background thread to reconcile the cache service's per-track records with the
     * files on disk and the player's state; onPostExecute redraws the rows when any record
     * changed. The activity field must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        Shoutcastradio_1607614719_f590986c64 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean refresh = false;
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            if (currentPlaylist != null && cacheService != null) {
                // Queued downloads start only while on wi-fi.
                boolean wifiConnected = NetworkState.isWifi();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean isLivePlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // For a list the player doesn't hold, the empty item is used, so no row
                    // matches the current item.
                    AudioItem currentItem = isLivePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int trackSize = currentPlaylist.size();
                    for (int i = 0; i < trackSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        // Each playlist URL is checked only if the cache service has a record for
                        // it.
                        boolean isCurrentItem = item.matches(currentItem);
                        // Update the download status of the cache file.
                        if (cacheService.contains(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            // Auto-delete entries are marked unavailable unless the file still
                            // exists. They are never marked available here.
                            if (cacheItem.cached) {
                                boolean available = false;
                                if (activity.isCachedFile(cacheService, cacheItem.fileName)) {
                                    available = true;
                                }
                                if (!available) {
                                    cacheService.setCached(url, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = false;
                                if (activity.isCachedFile(cacheService, cacheItem.fileName)) {
                                    available = true;
                                }
                                if (available) {
                                    cacheService.setCached(url, true);
                                } else {
                                    cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Start caching of queued items when on wi-fi.
                            if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isLivePlaylist || !isCurrentItem)) {
                                cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                        // Update the playback status of the current item.
                        if (isLivePlaylist && isCurrentItem) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            } else if (player.isPaused()) {
                                cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run, and playback states
                    // are left as they are.
                    int trackSize = currentPlaylist.size();
                    for (int i = 0; i < trackSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        // Update the download status of the cache file.
                        if (cacheService.contains(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean available = false;
                                if (activity.isCachedFile(cacheService, cacheItem.fileName)) {
                                    available = true;
                                }
                                if (!available) {
                                    cacheService.setCached(url, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = false;
                                if (activity.isCachedFile(cacheService, cacheItem.fileName)) {
                                    available = true;
                                }
                                if (available) {
                                    cacheService.setCached(url, true);
                                } else {
                                    cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result reaches onPostExecute.
            return refresh;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;
            // A cancelled task, or a pass with no record changes, leaves the rows as they are.
            if (!isCancelled() && refresh.booleanValue() == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
