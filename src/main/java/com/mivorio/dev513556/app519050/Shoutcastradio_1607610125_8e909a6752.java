/*
 * Runs a radio screen that lists a playlist of audio items, plays them through a bound audio
 * service, and keeps the list, the play controls and a track info dialog in step with that
 * service. onCreate either builds the playlist straight from resource arrays or asks the playlist
 * manager service to load or expand a saved JSON copy. The finished playlist comes back as a local
 * broadcast, and PlaylistManagerReceiver swaps it in, syncs it with the audio service and shows it
 * in the RecyclerView. onStart binds the audio and cache services and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the two must stay paired.
 * Playback changes reach the screen as broadcasts to AudioServiceReceiver, which acts only while
 * the service plays this activity's playlist; isPlayingPlaylist applies the same test to the
 * controls and the seek bar.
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
 * Acts as click listener for the control buttons and as item click and context menu listener for
 * the PlaylistAdapter rows. The playlist field, the audioService reference and the cached views
 * are shared by the service callbacks, the broadcast receivers and the UI handlers, and all of
 * them run through the activity's own methods.
 */
public class Shoutcastradio_1607610125_8e909a6752 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter
.ContextMenuListener {

    /**
     * Ids for the managed dialog API (showDialog, removeDialog, onCreateDialog, onPrepareDialog).
     * The progress dialog shows first, and its onPrepareDialog starts a fetch. When the result
     * arrives, setTrackInfo removes the progress dialog and shows the info dialog in its place.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three values serve as context menu group ids in onCreateContextMenu, as the cases 1 to
     * 3 in onContextItemSelected, and as the requestPermissions codes matched in
     * onRequestPermissionsResult. Changing one of them breaks all three uses at once.
     */
    private static final int PERMISSION_RINTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult compares against it to resume a pending sound assignment.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady only when the swatch gives a color other than -1; it then paints
     * the controls background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText" and restored in onCreate, and the Stopped and now-playing broadcasts compare
     * it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart and unregistered and set to null in
     * onStop, so null means "not registered" and guards against registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return of bindService in onStart. The connection callback sets it true and a
     * disconnect sets it false, and onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; while set, it refers to the background task that reconciles
     * cache records with the playlist.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills its sections on each show, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The dialog text fields below are written by populateTrackInfo, read by onPrepareDialog, and
     * saved and restored across recreation, so a recreated activity can show the same dialog
     * content without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as
     * "GettingTrackInfo" so a recreated activity knows a fetch was in progress, and it is cleared
     * when the fetch finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by setTrackInfo and hideTrackInfoProgress.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written by the download listener on another thread is seen by the UI
     * thread. onPrepareDialog skips the server query for a stream whose URI equals it and shows
     * empty server data instead.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays need expanding by the playlist
     * manager. It decides whether onCreate loads the saved copy, whether onRestart reloads, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshPlaylistView, which play track 0 when it is set and
     * clear it afterwards; onCreate starts it as false.
     */
    private boolean resumeFromStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item whose action view is expanded as a progress indicator. It is null before
     * the menu is built and whenever the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item is there; it is saved across recreation.
     */
    private boolean progressActionPending;
    /**
     * Keeps the refresh item in the options menu; it is only set when the playlist is expandable,
     * either in onCreate or when restored from saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. PlaylistManagerReceiver replaces it whole when a load or
     * expansion finishes, and onServiceConnected may swap it for the service's own instance.
     */
    private Playlist playlist;
    private TrackInfoHolder cacheTask;
    /**
     * The view fields below are looked up lazily with findViewById. onStop clears trackTitleView
     * and seekBar, and playTrack clears trackTitleView, so later lookups and title updates happen
     * afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset, and onCreate then asks StationNames for the default index. The value names
     * the station in share texts when no track text is available.
     */
    int stationId = -1;
    /**
     * These two fields carry the requested sound type and track across the permission dialogs and
     * the write-settings screen. -1 means nothing is pending, and every outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColor before the controls are tinted.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Together these flags say whether an audio service bind has finished or is still in flight.
     * onStart binds only when both are false, and onStop unbinds once when either is true.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase: the blink runnable shows the time label when this is true, hides it when false,
     * and flips it on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index of the track to play on start, read from the launching intent's "AutoPlayTrack" extra;
     * -1 means none. onServiceConnected or refreshPlaylistView consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for the audio service, reached from onStart and from playTrack when no
     * connection exists yet.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef; the checks below allow it
            // to be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // Shows the title, time and buttons only if the service is already on this playlist,
            // because updateNowPlaying tests that first.
            updateNowPlaying();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service found paused on this playlist makes the time label start blinking at
                // once, the same as a Paused broadcast does.
                startTimeBlink();
            }
            // Works out which playlist object is shared. If the service already holds the same
            // playlist, the activity adopts the service's instance so both see one current index
            // and state. If the service holds nothing or an empty list, it is handed this one. If
            // it holds a different non-empty playlist, that playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play track wins over resumeFromStart. Both flags are cleared so
                // the action happens once, and the return skips the resume branch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                    return;
                }
                if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so later
            // null checks still pass.
            serviceConnected = false;
        }
    };

    /**
     * Binding callback for the cache service, whose reference the cache context actions and
     * CacheSyncTask use when present.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the cache file named "audio_cache.dat" first and then merges this activity's
            // own cache file into it, both by name inside the cache service.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1607610125_8e909a6752_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops cacheTask along with the bound flag when the cache service goes away.
            cacheTask = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Example: starting from blinkVisible false, the runs hide the label, show it,
                // hide it again and so on, which gives the blink while paused.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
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
            // Returning null while the service plays another playlist keeps this screen's seek bar
            // from moving that other track.
            return isPlayingPlaylist() ? audioService : null;
        }
    };
    /**
     * Polls the playback position once a second while the service plays. It reposts itself only
     * while isPlaying is true, so a pause or stop ends the loop, and a position of -1 is shown as
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar, both bar and label are updated and the next poll is posted on
                // the bar. Otherwise only the label is updated and the poll is posted on the
                // label's view.
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        // An unknown position of -1 is passed to the bar as it is, while the label
                        // shows 0:00.
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int msec = audioService.getPosition();
                if (msec != -1) {
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item as "title (album, artist, year)", leaving out missing
     * parts and dropping the parentheses when all three are missing. Link items get their URI
     * appended after a space. Example: title "Song", artist "Band", year "1999" and no album give
     * "Song (Band, 1999)". With no title the URI alone is used. With no item, or with neither
     * title nor URI, the result is empty.
     */
    private String getListeningText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String x = item.title;
            if (x != null && x.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The nested branches put a comma only between parts that are present. Example:
                // album "A" and year "1999" with no artist gives "Title (A, 1999)", and year alone
                // gives "Title (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    x += " (";
                    if (hasAlbum) {
                        x += album;
                        if (hasArtist) {
                            x += ", " + artist;
                        }
                        if (hasYear) {
                            x += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            x += artist;
                            if (hasYear) {
                                x += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                x += year;
                            }
                        }
                    }
                    x += ")";
                }
                // The URI is added only here, on the titled path, and only for items that report a
                // shareable URI.
                if (item.hasShareableUri()) {
                    if (x.length() > 0) {
                        x += " ";
                    }
                    x += item.uri;
                }
                trackName = x;
            } else {
                // Without a title the URI is used whether or not it counts as shareable.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        // The track text is put into the listening_to string resource as its argument; an empty
        // track text gives an empty result, and callers then fall back to the station name.
        String listeningText = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
        return listeningText;
    }

    /**
     * Applies a track as ringtone, notification or alarm once storage write permission is granted.
     * The pending code and track are stored first, because the permission answer arrives later, in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the user's OK. The
            // permissionRequestCode field is read at click time, so it must still hold the code
            // stored above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1607610125_8e909a6752.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system dialog is requested directly; the pending fields stay
            // set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission is already granted: the code picks the RingtoneManager type, and an unknown
        // code does nothing. The pending fields are cleared afterwards either way.
        switch (requestCode) {
            case PERMISSION_RINTONE:
                applyAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION:
                applyAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM:
                applyAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     * Callers pass DateUtils.DAY_IN_MILLIS or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1607610125_8e909a6752_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1607610125_8e909a6752_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * Called by the info callbacks when data is ready, possibly off the UI thread. The task and
     * item are cleared right away, and the dialog swap is posted so it runs on the UI thread: the
     * progress dialog is removed, the fields are filled, the scroll is reset to the top and the
     * info dialog is shown.
     */
    void setTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The steps of showing a file's tags, called by Shoutcastradio_1607610125_8e909a6752_TrackInfoCallback and Shoutcastradio_1607610125_8e909a6752_ShowTrackInfoTask.
    void hideTrackInfoProgress() {
        // Only the task reference is dropped here; the dialogs themselves are changed by
        // setTrackInfo.
        trackInfoTask = null;
    }

    void resetTrackInfoState() {
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Updates the activity's playlist and the service's playlist separately, since they may be
     * different objects. The mode name is stored under "PLAYLIST_MODE", which getShuffleMode reads
     * first, and commit writes it before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the toolbar buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Goes through the service's setRepeatMode and also sets the activity's playlist. The mode
     * name is saved under "REPEAT_MODE", which PlaylistManagerReceiver applies to every loaded or
     * expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the fields read by onPrepareDialog. The check against StreamInfo.empty() is by
     * reference, so only that exact object counts as "no server data". With data, the stream's
     * song title follows the item title after a blank line. The server block lists status, current
     * and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are always cleared, so those dialog sections stay hidden.
     */
    private void populateTrackInfo(AudioItem item, StreamInfo metadata) {
        if (metadata != null && metadata != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += separator + separator + metadata.getSongTitle();
            }
            // A status of 0 gives the offline string and any other value the online string. The
            // current and unique listener counts share one line through a two-argument string
            // resource.
            trackInfoShoutcast = (metadata.status == 0 ? getString(R.string
                    .metadata_status_offline) : getString(R.string.metadata_status_online)) + separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both branches, so it shows even when the server
        // gave no data.
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener that switches on the button id. Dismissing with back
     * or outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener
            onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is made visible when both views exist. Pause shows only when
     * the service plays and is on this playlist; for example, isPlaying true while the service
     * plays another playlist still shows play.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean actuallyPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * service maps it to. It touches the file system and is called from CacheSyncTask's background
     * work.
     */
    boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null URI that differs from the last recorded failure; while lastBadHtml is
     * null, every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String response) {
        return response != null && !response.equals(lastBadHtml);
    }

    /**
     * Used where Settings.System.canWrite is false. The pending code and track are stored, and OK
     * opens the system write-settings screen for this package. Its result returns to
     * onActivityResult under WRITE_SETTINGS_REQUEST, and any other answer clears the pending
     * fields.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Gives the service a freshly loaded playlist while keeping its place in it. The callers
     * assign loadedPlaylist to playlist first, so the matches test compares the service's list
     * with the new one.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // If the lists do not match but describe the same playlist, the current index is
                // carried over: the service's own index if it still points at the service's
                // current item, otherwise the current item looked up in the new list by item and
                // then by URI. Example: service index -1 with a current item whose URI sits at
                // position 2 in the new list sets index 2.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // A service on a different playlist is not touched: the early return skips
                        // the hand-over below.
                        return;
                    }
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = loadedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state, so the adapter can mark
                // the playing row.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist, or after the index sync above; in both
            // cases the new list becomes the service's playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a quick run of messages replaces the text instead of queueing toasts;
     * null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "take the text color of the toolbar theme"; if that theme attribute is
     * missing, themeColor keeps its previous value. The accent color is derived from the toolbar
     * theme when present, and the controls are then tinted with themeColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        // These are fresh lookups into locals that shadow the cached fields, so tinting does not
        // change the lazy caches.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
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

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones only, that the device has a phone. The
     * first failed check shows a long toast. Otherwise the item, the playlist folder and the type
     * go to SetRingtoneService.
     */
    private void applyAudioAs(int whichTrack, int type) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(whichTrack)) {
                    selectedItem = playlist.getItem(whichTrack);
                }
                if (selectedItem != null) {
                    boolean isStreaming = selectedItem.type.isLiveStream();
                    if (isStreaming) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast
                    .LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Plays the track at an index through the service. The item is taken from the adapter, so
     * nothing is played when there is no adapter or no service. The play intent goes through
     * startService, and the title view cache is cleared so the next updateNowPlaying sets the
     * title again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // Without a finished connection the same intent is used to bind, and
            // onServiceConnected then refreshes the screen instead of the update below.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Stores the text in statusText even when the title view cannot be found, so it is still saved
     * and compared later.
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
     * Maps a RingtoneManager type to its display string and throws for any other value;
     * applyAudioAs only passes the three handled types.
     */
    private String getSoundTypeName(int type) {
        int stringType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringType);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * template playlist, with its name, source, saved shuffle mode, repeat OFF and owner class, is
     * published in the manager's static slot before the service starts. The intent carries the
     * array ids and the JSON file name and asks for a save after expanding. The PLAYLIST_EXPANDED
     * or ERROR broadcast later stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1607610125_8e909a6752_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1607610125_8e909a6752/radio_playlist_27";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1607610125_8e909a6752_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1607610125_8e909a6752_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1607610125_8e909a6752_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1607610125_8e909a6752_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1607610125_8e909a6752_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1607610125_8e909a6752_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards. It then restores the saved scroll position and consumes a pending auto-play or
     * resume request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_shoutcastradio_1607610125_8e909a6752));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, so a
                // track that is playing is never interrupted. Example: service playing another
                // station means no play, but autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!resumeFromStart) {
                    return;
                }
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            }
            resumeFromStart = false;
        }
    }

    /**
     * A fixed private preferences file that holds the "PLAYLIST_MODE" and "REPEAT_MODE" names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in order: the saved preference, the activity's playlist, the
     * service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Reads "listIndex" from this activity's own preferences, 0 when absent, and scrolls there
     * without animation.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        // save our place in the list
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example on an empty list,
            // and is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The player state and current track are written only when a playlist
                        // exists; restoreListPosition reads back just the list index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the timer and makes the label visible, so a blink that stopped in its hidden phase
     * does not leave the time invisible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The common test for "the service is playing this screen's playlist". The controls, the seek
     * bar, the receivers and updateNowPlaying all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M the write-settings permission is not checked, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing telephony service is treated as having a phone, so ringtones stay allowed in that
     * case.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressActionPending and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressActionPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Refreshes the title, time and buttons when the service is on this playlist. The title is set
     * only when the cached title view is null, which playTrack and onStop arrange; otherwise
     * broadcasts keep it current.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                setCurrentTimeText(msec != -1 ? TimeFormatter.format(msec) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single once-a-second polling chain even when
                    // this runs repeatedly.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist in the playlist manager's static slot and then starts the
     * save. The PLAYLIST_SAVED broadcast that may follow is received but changes nothing.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1607610125_8e909a6752_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1607610125_8e909a6752_playlist.json");
        Shoutcastradio_1607610125_8e909a6752_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607610125_8e909a6752");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu item id is the row position, which onContextItemSelected reads back with
        // getItemId. The group id picks the action: 6 is track info, 1 to 3 are sound types and 4
        // is share. Only items with a title get the info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the enabled flag and a phone, matching the check in
            // applyAudioAs.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(PERMISSION_RINTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(PERMISSION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(PERMISSION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1607610125_8e909a6752_activity_title);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a pending sound assignment only if the system screen granted write settings and both
     * pending fields are set. setRingtoneWithPermission may still ask for storage permission next,
     * and a refusal clears the pending fields.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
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
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            // Dispatches the control bar clicks. Play hands this playlist to the service and
            // starts it at the playlist's current index; pause and stop send the service's own
            // actions.
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607610125_8e909a6752");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise they just move the activity playlist's current index and redraw the
                // list, without starting playback.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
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
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so the saved
                    // preference decides the current state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // mode counts as OFF, so the first press gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the row position set when the menu was built; NO_POSITION leaves the
        // item to the superclass.
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        boolean redraw = false;
        switch (menuItem.getGroupId()) {
            // Sound groups 1 to 3 act only while their feature flag is on. With write-settings
            // access they go on to the storage permission step; without it, the system settings
            // screen is opened first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_RINTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_RINTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_ALARM, position);
                    }
                }
                break;
            // Shares the item's listening text, falling back to the station name when the item
            // yields no text.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String listeningText = getListeningText(item);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; its onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a non-stream item and plays it afterwards. A PendingIntent to the audio
            // service's PLAY action, carrying the position, player type, playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist, is handed to the cache
            // service to fire later.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, because
                        // PendingIntents with the same request code and equal intents would be
                        // merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1607610125_8e909a6752_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1607610125_8e909a6752_PlaylistManager.buildLoadIntent(this,
                                "Shoutcastradio_1607610125_8e909a6752_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607610125_8e909a6752");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, directly when the cache service is bound and
            // through a DOWNLOAD intent otherwise; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607610125_8e909a6752");
                break;
            // Pause and stop act only on the row the service is currently playing from this
            // playlist, so they cannot stop another playlist's track.
            case 16:
                if (audioService != null && (playlist != null && playlist
                        .isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && (playlist != null && playlist
                        .isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the saved progress of the row to 0. If that row is playing from this
            // playlist, playback is stopped first. The list is redrawn only when something was
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (onPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        redraw = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        redraw = true;
                    }
                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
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
        // Every group handled above reports true, even when its preconditions left it doing
        // nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607610125_8e909a6752_activity_title);
        // Inflates the radio controls into the stub; if inflation returns nothing, the stub is
        // hidden.
        ViewStub contentControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (contentControlsView != null) {
            contentControlsView.setLayoutResource(R.layout.radio_controls);
            contentControlsView.setInflatedId(View.NO_ID);
            View inflated = contentControlsView.inflate();
            if (inflated == null) {
                contentControlsView.setVisibility(View.GONE);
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

        // The recycler view has no null check and is used later without one, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        // Restores the dialog text, the title, the refresh flags and any pending info fetch; a
        // pending fetch item counts as a dialog that is about to show.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;
        // If the manager is not running, either the saved playlist is loaded (expandable) or the
        // list is built straight from the resource arrays. While a dialog is open or pending, the
        // load gets a maximum age of 0 instead of one day.
        if (!Shoutcastradio_1607610125_8e909a6752_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1607610125_8e909a6752_track_types,
                    R.array.Shoutcastradio_1607610125_8e909a6752_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1607610125_8e909a6752/radio_playlist_27";
                int fileRes = R.array.Shoutcastradio_1607610125_8e909a6752_track_files;
                int titleRes = R.array.Shoutcastradio_1607610125_8e909a6752_track_titles;
                int descriptionRes = R.array.Shoutcastradio_1607610125_8e909a6752_track_descriptions;
                int trackTypeRes = R.array.Shoutcastradio_1607610125_8e909a6752_track_types;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, fileRes, titleRes, descriptionRes,
                        trackTypeRes);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already working, so its broadcast will deliver the playlist. A fresh
            // start only recomputes the expandable and refresh flags, and a running expansion
            // restarts the refresh animation.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1607610125_8e909a6752_track_types,
                        R.array.Shoutcastradio_1607610125_8e909a6752_track_files);
            }

            if (Shoutcastradio_1607610125_8e909a6752_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is built once per dialog; onPrepareDialog fills it on each show. Both OK
            // and cancel clear showingTrackInfo, so a recreated activity does not reopen the
            // dialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog so
                // the next request creates it afresh. With no task running, the cancel changes
                // nothing else.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        // Without refreshNeeded the refresh item is removed and the reference cleared; otherwise a
        // refresh that was requested before the menu existed starts animating now.
        if (!refreshNeeded) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startRefreshAnimation();
            }
        }

        // Hands over to the superclass variant that takes the inflater as well.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, and the pending item and the service reference are
        // dropped with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, so the rebuilt list can scroll back to it through
            // refreshPlaylistView.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607610125_8e909a6752");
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
            // Builds the share text from the service's now-playing text unless it is the no_track
            // string, and adds a shareable URI. Without a current service track it uses the
            // playlist's current item, and as a last resort the station name.
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and the playlist state each time the screen loses focus.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each of the five sections (artist, album, year, server, description) shows its
                // heading, divider and text only when its field is non-empty, and hides all three
                // otherwise.
                View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll position is applied in a posted runnable, so it
                            // runs after the new description text has been laid out; only this
                            // section restores it.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Each show of the progress dialog starts one fetch for the pending item.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // live streams query the server status; other tracks read their own tags
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            // Shoutcastradio_1607610125_8e909a6752_DownloadListener keeps a failed status page in
                            // lastBadHtml and passes the info (empty after a failure) on.
                            StreamInfoTask.DownloadListener streamInfoCallback = new Shoutcastradio_1607610125_8e909a6752_DownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream whose URI equals the last failure skips the network and shows
                        // the dialog with empty server data.
                        setTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    trackInfoItem = item;
                    // Shoutcastradio_1607610125_8e909a6752_TrackInfoCallback shows the file's tags.
                    TrackInfoCallback fileInfoCallback = new Shoutcastradio_1607610125_8e909a6752_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            // Assets are opened relative to the playlist folder, or the default
                            // audio folder without a playlist; an empty folder means the bare URI.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            final AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteTrackInfoTask fileInfoTask = new RemoteTrackInfoTask(fileInfoCallback);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                    return;
                }
                // No pending item, for example after recreation with nothing in progress: the
                // progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant applies the pending track with the matching type; a denial applies nothing. The
        // pending fields are cleared afterwards in every case, including codes passed on to the
        // superclass.
        switch (requestCode) {
            case PERMISSION_RINTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the ad is refreshed and the manager's status decides the work:
        // EXPANDED expands again, SAVED reloads with a one-day maximum age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1607610125_8e909a6752_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those read in onCreate. The scroll position is captured
        // only while the info dialog shows.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the player type from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Binds to the audio service with a START intent marked with player type 3, unless a bind
        // is done or in flight.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
                    AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is kept, so a failed bind leaves cacheBound false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers the receivers on the local broadcast manager, only while their fields are
        // null; onStop unregisters them and sets the fields back to null.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // With a service reference kept from before onStop, this refreshes the screen at once;
        // otherwise onServiceConnected does it.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Shoutcastradio_1607610125_8e909a6752_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a completed or pending connection. Both flags are reset together so the next
        // onStart binds afresh.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        // Clearing audioCacheService makes the cache actions fall back to starting the cache
        // service with intents.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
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
        // Stops the position polling and the blink, and drops the cached title and seek bar so
        // they are looked up again after the next onStart.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        stopTimeBlink();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textOrIconColor) {
        // A toolbar color of -1 leaves the controls background alone; the text or icon color is
        // then passed on, where -1 again means "use the toolbar theme".
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textOrIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String toneSetAction = "com.mivorio.dev513556.app519050" + ".SetRingtoneService.RINGTONE_SET";
            if (toneSetAction.equals(action)) {
            } else {
                final String errorAction = "com.mivorio.dev513556.app519050" + ".SetRingtoneService.ERROR";
                if (errorAction.equals(action)) {
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: loaded and expanded playlists are swapped in, a
     * missing saved copy triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String loadedAction = "com.mivorio.dev513556.app519050" +
                    ".Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String notLoadedAction = "com.mivorio.dev513556.app519050" +
                    ".Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String expandedAction = "com.mivorio.dev513556.app519050" +
                    ".Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String errorAction = "com.mivorio.dev513556.app519050" +
                    ".Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.ERROR";
            final String savedAction = "com.mivorio.dev513556.app519050" +
                    ".Shoutcastradio_1607610125_8e909a6752.PlaylistManager.broadcast.PLAYLIST_SAVED";

            if (loadedAction.equals(action)) {
                // Worked out before the playlist is replaced: true when the service holds no
                // playlist or the same one, which decides whether the service gets the new
                // instance below.
                boolean onPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is handed over through the manager's static slot. Repeat is
                // set to the saved mode, else OFF, and shuffle comes from getShuffleMode on every
                // load.
                Playlist loadedPlaylist = Shoutcastradio_1607610125_8e909a6752_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    // Saving the loaded playlist writes the repeat and shuffle modes just applied
                    // back into the JSON copy.
                    savePlaylist();
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Like onServiceConnected, a service paused on this playlist starts the time
                    // blink.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if (notLoadedAction.equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (expandedAction.equals(action)) {
                boolean onPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Shoutcastradio_1607610125_8e909a6752_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The expanded case repeats the loaded steps without saving, since the
                    // expansion already asked the manager to save, and then ends the refresh
                    // animation.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (savedAction.equals(action)) {
            } else if (errorAction.equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every service broadcast is ignored unless the service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw. Preparing shows the pause
                // button and resets the time, Stopped resets and may blank the title, Playing
                // refreshes through updateNowPlaying, and Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopTimeBlink();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControlButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and moves both the seek bar and the time
                    // label.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track string. A non-empty text is
                // blanked while the service is stopped and the title is not already no_track, so a
                // stopped player does not show a stale title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title when present.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and with the files on disk, in the
     * background. The activity field must be set before execute, because doInBackground
     * dereferences it. The result says whether anything changed, so the list is only redrawn then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Shoutcastradio_1607610125_8e909a6752 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached copies count only on Wi-Fi: off Wi-Fi, cachingEnabled is false, so every
                // record marked cached is set back to uncached and every DOWNLOADED record goes
                // back to NONE.
                boolean cachingEnabled = NetworkState.isWifi();
                boolean downloadingEnabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean onPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean thisIsCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.contains(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                            // A record marked cached whose file no longer checks out is unmarked.
                            // A DOWNLOADED record becomes cached if its file exists on Wi-Fi, and
                            // otherwise goes back to NONE.
                            if (cacheItem.cached) {
                                final boolean isCached = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                                if (!isCached) {
                                    activity.audioCacheService.setCached(filename, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean isCached = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                                if (isCached) {
                                    activity.audioCacheService.setCached(filename, true);
                                } else {
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With a network connection a QUEUED downloadable, non-stream item is
                            // queued again. A record left PLAYING or STREAMING that is not the
                            // service's current item on this playlist is set to STOPPED.
                            if (downloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!onPlaylist || !thisIsCurrentItem)) {
                                activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (onPlaylist && thisIsCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with no queueing and no playback
                    // states.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        if (activity.audioCacheService.contains(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                            if (cacheItem.cached) {
                                final boolean isCached = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                                if (!isCached) {
                                    activity.audioCacheService.setCached(filename, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean isCached = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                                if (isCached) {
                                    activity.audioCacheService.setCached(filename, true);
                                } else {
                                    activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
                                }
                                updated = true;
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
        protected void onPostExecute(Boolean refresh) {
            // Redraws only for a finished, uncancelled run that changed a record, and only while
            // the recycler view exists.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
