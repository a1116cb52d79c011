/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads and cache records. onStart binds
 * both services and registers three local broadcast receivers, and onStop unbinds and unregisters
 * them. The playlist is either built at once from track resource arrays or, when expandable,
 * loaded or expanded by the PlaylistManager service, whose broadcasts hand the result back through
 * its static current playlist. Commands go to the audio service as intents; state, position,
 * now-playing text and errors come back as broadcasts that update the buttons, seek bar, time
 * label and title. Long-pressing a row opens menu actions for ringtones with their permission
 * prompts, sharing, downloads and a track-info dialog filled by background tasks.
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

public class Shoutcastradio_1628598251_50e38b5dfc extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * All three receivers are registered and unregistered through this manager, which onCreate
     * obtains, so they only hear broadcasts sent inside this app through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultIndex; the station name
     * it selects is the fallback share text when no track text can be built.
     */
    int stationId = -1;
    private Playlist playlist;
    /**
     * permissionRequestCode and pendingRingtoneType carry one ringtone request across the
     * rationale dialog, the system permission prompt and the write-settings screen.
     * requestRingtone and requestWriteSettings store the request code (1, 2 or 3) and the playlist
     * index of the item in them; -1 in either means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls once and
     * onToolbarSwatchReady calls again; themeColor tints the play, pause and stop icons and the
     * title and time text.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceConnected and serviceBinding together describe the AudioService binding. onStart
     * binds only when both are false, and onStop unbinds when either is true, so a bind that was
     * requested but has not connected yet is still undone.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the entries added in onCreateContextMenu and the handling of the same
     * group ids in onContextItemSelected, so a disabled action is skipped even if its id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TrackInfoHolder cacheTask;
    /**
     * Set from bindService's return in onStart and again when the cache service connects, cleared
     * in onStop and on disconnect; onStart binds only while it is false.
     */
    private boolean cacheBound;
    private String statusText;
    /**
     * audioService is set when the connection arrives and nulled only in onDestroy, while
     * audioCacheService is nulled in onStop, so code outside the connection callbacks checks each
     * for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Shoutcastradio_1628598251_50e38b5dfc.CacheSyncTask cacheSyncTask;
    private static boolean firstRunPending = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; showTrackInfo and the track-info error paths use it to reach the UI from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Playlist index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
     * once both playlist and audioService exist: the connection callback handles it if the
     * playlist came first, refreshAdapter if the service came first, and both then reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played by the same two paths as autoPlayTrack, which takes precedence;
     * onCreate sets it false.
     */
    private boolean resumeFromStart;
    private static MivorioActivity.ParentChecker ThemeChecker = new MivorioActivity.ParentChecker();
    /**
     * True when the track resource arrays describe a list the PlaylistManager has to load or
     * expand; it decides whether onStop saves the list and whether onRestart reloads it, and it
     * survives recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text dialog 2 shows. fillTrackInfo and the tag callback in
     * onPrepareDialog write them, onPrepareDialog reads them, and onSaveInstanceState stores them
     * so a recreated activity can show the same dialog. trackInfoScrollY is the dialog's scroll
     * offset, reset to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. onContextItemSelected sets it before
     * showDialog(3), onPrepareDialog reads it to start the fetch, and it is cleared when a result
     * arrives or the fetch is cancelled; while set, onSaveInstanceState stores it so onCreate can
     * tell a fetch was interrupted.
     */
    AudioItem cacheBinding;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the stream task's error callback and volatile, so a write made on another
     * thread is seen by the UI thread; isNewBadHtml compares a URI with it to decide whether a
     * stream's info is fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be up; its OK and cancel listeners clear it, and it is saved
     * so the dialog is filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Kept only when refreshNeeded is true; showRefreshProgress and hideRefreshProgress expand and
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressActionPending records that refresh progress was asked for before the menu item
     * existed, so onCreateOptionsMenu can show it later; refreshNeeded decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean progressActionPending;
    private boolean refreshNeeded;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's and runs any pending autoplay; on disconnect it keeps the binding flags so onStop
     * still unbinds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's serviceRef rather than through a method
            // of the binder.
            audioService = ((AudioService) binder.serviceRef.get());
            // The flags and field are updated before updateNowPlayingUi, which reads audioService
            // and returns at once while it is null.
            serviceConnected = true;
            serviceBinding = false;
            updateNowPlayingUi();
            // A paused service on this playlist must not leave the time label blinking, so the
            // blink is stopped with the label visible.
            if ((audioService != null) && (isCurrentPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                stopBlink();
            }

            // Three cases: a service with no or an empty playlist is given this one; a service
            // already on the same list has its instance adopted, so activity, adapter and service
            // share one object with one index and state; a service on a different list is left as
            // it is. The autoplay below runs in all three cases.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack wins over resumeFromStart; both are consumed here so
                // refreshAdapter does not play them a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else {
                    if (resumeFromStart) {
                        playTrack(0);
                        resumeFromStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The binding stays in place after a disconnect, so serviceBinding is set to make
            // onStart skip a second bind while onStop still calls unbindService.
            serviceConnected = false;
            serviceBinding = true;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it selects the shared cache file and merges this
     * activity's own cache file.
     */
    private ServiceConnection Blinker = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = ((AudioCacheService) binder.serviceRef.get());
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1628598251_50e38b5dfc_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheTask = null;
        }
    };
    /**
     * Each tick flips currentTimeView between visible and invisible, so the time label blinks
     * while the service reports Stopped, Preparing or Playing; startBlink and stopBlink drive the
     * timer, and a tick does nothing until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                View view;
                int visibility;
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null when the service is on another playlist, so dragging this seek bar cannot
        // move a track that belongs to another list.
        @Override
        AudioService getAudioService() {
            return isCurrentPlaylistActive() ? audioService : null;
        }
    };
    /**
     * Reposts itself every second, through the seek bar or, once onStop has cleared the seek bar,
     * through the time label, for as long as the service reports playing; the chain ends on the
     * first tick after playback stops. updateNowPlayingUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is shown as 0:00 while the seek bar is handed -1, which
                    // ProgressBar clamps to its minimum.
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int i;
                    i = audioService.getPosition();
                    if (i != -1) {
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, album, artist and year follow in
     * parentheses, comma-separated and skipping empty ones; a remote item then gets its URI after
     * a space. Without a title the URI alone is used. Example: title Song, no album, artist Band,
     * year 1999 gives Song (Band, 1999). A non-empty result is wrapped in the listening_to string,
     * an empty one returns "" so callers can fall back to the station name.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // i, j and k are 1 when album, artist and year are non-empty, and the parentheses
                // are written only when at least one of them is.
                int i = (album != null) && (album.length() > 0) ? 1 : 0;
                int j = (artist != null) && (artist.length() > 0) ? 1 : 0;
                int k = (year != null) && (year.length() > 0) ? 1 : 0;
                if ((i != 0) || (j != 0) || (k != 0)) {
                    text = text + " (";
                    if (i != 0) {
                        text += album;
                        if (j != 0) {
                            text += ", ";
                            text += artist;
                        }
                        if (k != 0) {
                            String title = text + ", ";
                            text = title + year;
                        }
                    } else if (j != 0) {
                        text += artist;
                        if (k != 0) {
                            text += ", ";
                            text += year;
                        }
                    } else if (k != 0) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }

        return text.length() > 0 ? getString(com.mivorio.dev513556.app519050.R.string.listening_to, text) : "";
    }

    /**
     * Sets a playlist item as ringtone, notification sound or alarm sound, asking for storage
     * permission first when it is missing. requestCode is 1 ringtone, 2 notification or 3
     * alarm. index is the playlist index of the item.
     */
    private void requestRingtone(int requestCode, int index) {
        // Stored before any prompt so the dialog's positive button can ask with the same code and
        // onRequestPermissionsResult and onActivityResult can find the item again.
        permissionRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains the request
            // first; its positive button asks for the permission with the stored code, while
            // negative, any other button and cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1628598251_50e38b5dfc.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(com.mivorio.dev513556.app519050.R.string.file_save_permission_request), click, cancel);
                return;
            }
            // The answer arrives in onRequestPermissionsResult with requestCode as its first
            // argument, and the pending action runs there.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With the permission held the action runs now. Request codes 1, 2 and 3 map to ringtone
        // types 1, 2 and 4, the values getRingtoneTypeName accepts; for example an alarm request
        // (3) calls setRingtoneFromItem(index, 4).
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(index, 1);
                break;
            case 2:
                setRingtoneFromItem(index, 2);
                break;
            case 3:
                setRingtoneFromItem(index, 4);
                break;
            default:
                break;
        }
        // Cleared only on this path; the prompt paths above leave the request stored for their
        // callbacks.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the PlaylistManager service to load this activity's saved JSON playlist, passing maxAge
     * as MAX_AGE_MILLISECS. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, which starts expandPlaylist on the latter. onCreate
     * passes 0 when a track-info dialog was showing or pending and one day otherwise; onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628598251_50e38b5dfc_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows dialog 2 for a live stream. The work is posted to handler so it runs on the main
     * thread whatever thread the listener is called on. The task and item are cleared first, so
     * the fetch counts as finished and a state save before the post runs stores no
     * GettingTrackInfo; the post closes progress dialog 3 before showing dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        cacheBinding = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The activity's playlist and the service's playlist get the mode separately because they can
     * be different objects. The mode is also saved as PLAYLIST_MODE, which currentShuffleMode
     * reads before anything else, so it outlives both playlists. A null or empty message shows no
     * toast; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode and the activity's playlist
     * directly. The saved REPEAT_MODE is what PlaylistManagerReceiver puts on every loaded or
     * expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Fills the fields read by onPrepareDialog for dialog 2. item must not be null.
     * StreamInfo.empty() is compared by identity and is treated like null.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText = "";
        String separator;
        // With stream info, a non-empty song title is placed below the item title after two line
        // separators; title Station A and song Track B give Station A, a blank line, then Track B.
        if ((info != null) && (info != StreamInfo.empty())) {
            separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = (item.title + separator + separator + info.getSongTitle());
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online.
            String status = getString(info.status != 0 ? com.mivorio.dev513556.app519050.R.string.metadata_status_online : com.mivorio.dev513556.app519050.R.string.metadata_status_offline);
            // The status block has one line each for status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined by the platform line separator;
            // onPrepareDialog shows its section only when the text is non-empty.
            shoutcastText = status + separator + getString(com.mivorio.dev513556.app519050.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + separator + getString(com.mivorio.dev513556.app519050.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + separator + getString(com.mivorio.dev513556.app519050.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + separator + getString(com.mivorio.dev513556.app519050.R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so no tags from an earlier item remain; the file-tag
        // callback in onPrepareDialog sets them after calling this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; closing
     * the dialog with the back key reaches only the cancel listener.
     */
    private void showConfirmDialog(String string, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder localAlert = new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel);
        android.support.v7.app.AlertDialog localAlertDialog = localAlert.create();
        localAlertDialog.show();
    }

    /**
     * Shows pause instead of play only when playback is running and the service is on this
     * playlist. The buttons are looked up lazily because
     * the controls come from a ViewStub.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = false;
        if ((playing) && (isCurrentPlaylistActive())) {
            showPause = true;
        }
        // The buttons are looked up on every call until found, since they exist only after the
        // controls stub is inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.pause);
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
     * CacheSyncTask passes a cache record's fileName here; getCachePath turns it into a path and
     * the file's existence on disk decides the result. Without a bound cache service or with a
     * null or empty name the answer is false.
     */
    private boolean isFileCached(String uri) {
        boolean cached = false;
        if ((audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
            String file = audioCacheService.getCachePath(uri);
            File cacheFile = new File(file);
            cached = cacheFile.exists();
        }

        return cached;
    }

    /**
     * True when uri differs from lastBadHtml; a null uri gives false, and a null lastBadHtml makes
     * any non-null uri new. onPrepareDialog fetches stream info only when this is true and
     * otherwise shows the dialog without stream details.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNew = false;
        if (uri != null) {
            isNew = !uri.equals(lastBadHtml);
        }

        return isNew;
    }

    /**
     * Called when canWriteSettings is false, which only happens on API 23 and later, where the
     * grant can be given only on the system settings screen. The request is stored first; the
     * confirm dialog's positive button opens that screen for this package with request code 50,
     * and onActivityResult picks the request up again. Negative, other buttons and cancel drop it.
     */
    private void requestWriteSettings(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = index;
        final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(com.mivorio.dev513556.app519050.R.string.write_settings_permission_request), click, cancel);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. A
     * service without a playlist simply receives the new one. If the service's playlist matches
     * the activity's old one, only the playback state is copied. Otherwise the new list must be
     * the same playlist as the service's, or the method returns and leaves the service untouched.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        AudioItem currentItem = null;
        if ((audioService != null) && (newPlaylist != null)) {
            int index = -1;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service's own current index is reused while it still points at the
                        // item being played; otherwise that item is searched in the new list, by
                        // item and then by URI. Example: the service is on index 3 but plays an
                        // item found at index 5 of the new list by URI, so index becomes 5.
                        index = servicePlaylist.getCurrentIndex();
                        if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                            index = -1;
                            currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        // A failed search leaves index at -1, which isValidIndex rejects, so the
                        // new playlist keeps the current index it already had.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the text on screen instead
     * of queuing several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * A color of -1 means derive: the toolbar theme's text color becomes themeColor, and if that
     * theme attribute is missing themeColor keeps its previous value. accentColor is then taken
     * from the toolbar theme with themeColor as base, or equals themeColor without that theme.
     * Only themeColor is applied below, as an SRC_IN filter that recolors the icons while keeping
     * their shapes, and as text color on title and time.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int max = ThemeUtils.getThemeResId(this, com.mivorio.dev513556.app519050.R.attr.toolbar_theme);
            if (max != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, max));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int style = ThemeUtils.getThemeResId(this, com.mivorio.dev513556.app519050.R.attr.toolbar_theme);
        if (style != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style), themeColor);
        }
        ImageView playView = (ImageView) findViewById(com.mivorio.dev513556.app519050.R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.mivorio.dev513556.app519050.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(com.mivorio.dev513556.app519050.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is the playlist index and type the ringtone type (1, 2 or 4). Streams are
     * refused. Type 1 also needs telephony. Every failure is reported with a toast.
     */
    private void setRingtoneFromItem(int index, int type) {
        // The checks run in order: mounted storage, a playlist, a valid index with an item, no
        // live stream, then telephony for ringtone type 1 only. Each failure shows its own long
        // toast and nothing is started.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                boolean bool = playlist.isValidIndex(index);
                if (bool) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(com.mivorio.dev513556.app519050.R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony()) || (type != 1)) {
                        // SetRingtoneService gets the item, the playlist's audio folder and the
                        // type, and reports back with RINGTONE_SET or ERROR local broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(com.mivorio.dev513556.app519050.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up once and cached in currentTimeView; while it cannot be found the call
     * does nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist index moves first, so the playlist handed to the service already points at the
     * chosen track; the index changes even when nothing is played. Nothing is sent without an
     * adapter item at index or without a service. Clearing trackTitleView makes updateNowPlayingUi
     * fetch the title again, since it sets the title only while that reference is null. If the
     * service is not connected, the same play intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * statusText mirrors the shown title; onSaveInstanceState stores it, and the receiver compares
     * it with the no_track string before blanking the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev513556.app519050.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Takes ringtone types, not request codes: 1, 2 and 4 are accepted and anything else throws
     * IllegalArgumentException, so request code 3 has to become 4 before it reaches this method.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case 1:
                name = getString(com.mivorio.dev513556.app519050.R.string.ringtone);
                break;
            case 2:
                name = getString(com.mivorio.dev513556.app519050.R.string.notification_sound);
                break;
            case 4:
                name = getString(com.mivorio.dev513556.app519050.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return name;
    }

    /**
     * Always returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an EXPAND request to the PlaylistManager. A fresh playlist with this activity's name,
     * shuffle mode and owner class is first made the manager's current playlist; the intent then
     * carries the resource ids of the track file, title, description and type arrays, the JSON
     * file name and SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED, which
     * installs the list and hides the progress shown here. Repeat stays OFF only until that
     * receiver applies the saved mode.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628598251_50e38b5dfc/radio_playlist_67";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628598251_50e38b5dfc_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as listener for clicks and context
     * menus, and afterwards only swaps its playlist; the saved scroll position is restored each
     * time. A pending autoplay runs only if the service is stopped, or paused on a different
     * playlist, so a track already playing or paused here is not restarted. The request is
     * consumed either way: with the service playing another station and autoPlayTrack 2, nothing
     * plays and autoPlayTrack becomes -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev513556.app519050.R.layout.audio_list_row_shoutcastradio_1628598251_50e38b5dfc);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeFromStart = false;

            } else if (resumeFromStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
                resumeFromStart = false;
            }
        }
    }

    /**
     * Uses a fixed preferences file name instead of this activity's getPreferences file; the
     * shuffle and repeat modes are kept here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", 0);
    }

    /**
     * Order of sources: the saved PLAYLIST_MODE, then the activity's playlist, then the service,
     * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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

    /**
     * Reads listIndex, written by saveListPosition, from this activity's own preferences, 0 when
     * none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives RecyclerView.NO_POSITION (-1) when no row is
     * fully visible, which is stored as 0. The playlist's playback state name and current index
     * are saved alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        int j = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", j);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates and all AudioServiceReceiver handling are skipped unless this is true; it
     * needs both a service and a playlist and compares them with isSamePlaylist.
     */
    private boolean isCurrentPlaylistActive() {
        boolean active = false;
        Playlist servicePlaylist;
        if ((audioService != null) && (playlist != null)) {
            servicePlaylist = audioService.getPlaylist();
            active = playlist.isSamePlaylist(servicePlaylist);
        }

        return active;
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean bool = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bool = Settings.System.canWrite(this);
        }

        return bool;
    }

    /**
     * Counts as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having it.
     */
    private boolean hasTelephony() {
        boolean bool = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                bool = false;
            }
        }
        return bool;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only storage does not count.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * The overrides that follow supply MivorioActivity's settings: analytics title and type,
     * window color handling, parent class names, detail flag, parent reachability and toolbar use.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev513556.app519050.R.string.Shoutcastradio_1628598251_50e38b5dfc_activity_title);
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
        return getResources().getStringArray(com.mivorio.dev513556.app519050.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ThemeChecker shared by all instances of this class, with the
        // name material.
        return ThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the grant is now present and a request
     * is still stored, it resumes through requestRingtone, which may still ask for storage
     * permission; otherwise the stored request is dropped. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingRingtoneType != -1)) {
                        requestRingtone(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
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
     * play gives the service this playlist and starts it at the playlist's current index (0
     * without a playlist), then logs a Play event. pause and stop only send the service's matching
     * actions.
     */
    @Override
    public void onClick(View view) {
        int i = -1;
        int index = 0;
        if (view != null) {
            i = view.getId();
            if (i == com.mivorio.dev513556.app519050.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String title = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628598251_50e38b5dfc");
                }
            } else if (i == com.mivorio.dev513556.app519050.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == com.mivorio.dev513556.app519050.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == com.mivorio.dev513556.app519050.R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == com.mivorio.dev513556.app519050.R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == com.mivorio.dev513556.app519050.R.id.indicator_shuffle) {
                i = currentShuffleMode().ordinal();
                if (i == Playlist.ShuffleMode.SEQUENTIAL.ordinal()) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(com.mivorio.dev513556.app519050.R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(com.mivorio.dev513556.app519050.R.string.audio_shuffle_is_off));
                }
            } else if (i == com.mivorio.dev513556.app519050.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(com.mivorio.dev513556.app519050.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(com.mivorio.dev513556.app519050.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(com.mivorio.dev513556.app519050.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the row position set in onCreateContextMenu, and the group id picks the
     * action. Group 6 opens the track-info flow, groups 1 to 4 and 11 to 19 are handled in the
     * switch, and other groups, like item id -1, go to super. Handled groups return true even when
     * their guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        String shareText = null;
        int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                // Set when a track playback was requested, so the play event is logged.
                boolean logPlay = false;
                switch (groupId)
                {
                    // Groups 2, 3 and 1 set the notification sound, alarm sound or ringtone.
                    // Without the write-settings grant the request first goes through
                    // requestWriteSettings and resumes in onActivityResult.
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtone(2, index);
                            } else {
                                requestWriteSettings(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtone(3, index);
                            } else {
                                requestWriteSettings(3, index);
                            }
                        }
                        break;
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtone(1, index);
                            } else {
                                requestWriteSettings(1, index);
                            }
                        }
                        break;
                    case 4:
                    {
                        // Sharing uses the item's listening-to text, or the station name when that
                        // text is empty; a missing playlist or item shows an error toast and sends
                        // nothing.
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(index);
                                if (item != null) {
                                    shareText = getListeningToText(item);
                                    if (shareText.length() == 0) {
                                        shareText = getString(com.mivorio.dev513556.app519050.R.string.listening_to, new Object[]{StationNames.getName(this, stationId)});
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Download and play: only for items that are downloadable and not live
                    // streams, a play intent for this row and playlist is wrapped in a
                    // PendingIntent and passed along with the download request.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                                // playRequestCode is drawn before the load intent's request
                                // code, so the play and load PendingIntents get different codes.
                                // PendingIntent.getService would otherwise hand back an existing
                                // PendingIntent for an equal intent with the same code.
                                int playRequestCode = RequestCodes.next();
                                Playlist localPlaylist = playlist;
                                String title = item.title;
                                Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                                if (localPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", localPlaylist.id);
                                }
                                // The play intent also carries the playlist manager's action
                                // prefix and a PendingIntent that runs the load of this activity's
                                // JSON playlist.
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.getActionPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                                }
                                Intent loadIntent = Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1628598251_50e38b5dfc_playlist.json");
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pEmptyIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                                // A null PendingIntent shows the unable-to-start toast instead of
                                // downloading.
                                if (pEmptyIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the URI, AUTOPLAY true and the
                                    // PendingIntent starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true, pEmptyIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pEmptyIntent);
                                        startService(downloadIntent);
                                    }
                                    logPlay = true;
                                } else {
                                    Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Queues a download without playing it, by the same two routes, with AUTOPLAY
                    // false on the intent route.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling a download needs a bound cache service; without one the entry
                    // does nothing.
                    case 13:
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row, and the Play event is logged after the
                    // switch.
                    case 14:
                    case 15:
                    {
                        playTrack(index);
                        logPlay = true;
                        break;
                    }
                    // Groups 16 and 17 pause or stop only when the service is on this playlist and
                    // the row is its current track.
                    case 16:
                        if ((audioService != null) && (playlist != null)) {
                            Playlist localPlaylist = audioService.getPlaylist();
                            boolean samePlaylist = playlist.isSamePlaylist(localPlaylist);
                            if ((samePlaylist) && (playlist.isCurrentIndex(index))) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if ((audioService != null) && (playlist != null)) {
                            Playlist localPlaylist = audioService.getPlaylist();
                            boolean samePlaylist = playlist.isSamePlaylist(localPlaylist);
                            if ((samePlaylist) && (playlist.isCurrentIndex(index))) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Resets the stored progress of the row's URI to 0; when the row is the
                    // service's current track, playback stops first. Rows are redrawn only when
                    // something changed, which needs that track or a bound cache service.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;
                            Playlist localPlaylist = audioService.getPlaylist();
                            boolean samePlaylist = playlist.isSamePlaylist(localPlaylist);
                            if ((samePlaylist) && (playlist.isCurrentIndex(index))) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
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
                    // Deletes the row's cached file, directly or through a DELETE intent when the
                    // cache service is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.delete(item.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                if (logPlay) {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628598251_50e38b5dfc");
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    cacheBinding = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Every entry uses the row position as item id, and the group ids match the cases in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid
     * position leaves the menu empty, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev513556.app519050.R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.mivorio.dev513556.app519050.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the UI, restores saved dialog and refresh state, then obtains the playlist either
     * directly or through the PlaylistManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev513556.app519050.R.string.Shoutcastradio_1628598251_50e38b5dfc_activity_title);
        // The control bar is inflated from its ViewStub before the button lookups below, which
        // find play, pause and stop only after inflation.
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev513556.app519050.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev513556.app519050.R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.mivorio.dev513556.app519050.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        // layoutManager is kept in a field so the scroll position can be saved and restored.
        recyclerView = ((RecyclerView) findViewById(com.mivorio.dev513556.app519050.R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean autoTrackInfo = false;

        // A saved state restores the track-info fields, title and refresh flags. A saved
        // GettingTrackInfo item means a fetch was interrupted, and autoTrackInfo then makes the
        // playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            cacheBinding = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (cacheBinding != null) {
                autoTrackInfo = true;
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
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;
        // With the PlaylistManager idle, an expandable playlist is loaded from its JSON file and
        // arrives by broadcast, while any other is built at once from the track resource arrays
        // and shown. With the manager busy, its broadcast will deliver the list; the flags are
        // computed only on a fresh start, and progress is shown while it expands.
        if (!Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_types, com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_files);
            if (playlistExpandable) {
                this.refreshNeeded = true;
                // Example: recreated with the info dialog open, maxAge is 0; on a plain start it
                // is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                loadPlaylist((this.showingTrackInfo) || (autoTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628598251_50e38b5dfc/radio_playlist_67";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_files, com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_titles, com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_descriptions, com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_types, com.mivorio.dev513556.app519050.R.array.Shoutcastradio_1628598251_50e38b5dfc_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev513556.app519050.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colors.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info alert, whose view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; 3 is the indeterminate progress dialog shown during
     * a fetch. The framework keeps created dialogs, so their content is filled in onPrepareDialog
     * on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Object object;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder localAlert = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                object = localAlert.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 cancels the task and removes the dialog, so the next
                // showDialog(3) builds a new one and onPrepareDialog starts a new fetch; nothing
                // happens when no task is stored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            cacheBinding = null;
                            removeDialog(3);
                        }
                    }
                });
                object = progressDialog;
                break;
            default:
                object = super.onCreateDialog(id);
        }

        return (Dialog) object;
    }

    /**
     * The share item is forced into the action bar with its icon when enabled, and removed
     * otherwise. The refresh item stays only when refreshNeeded, and progress requested earlier is
     * shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev513556.app519050.R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev513556.app519050.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev513556.app519050.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev513556.app519050.R.id.share);
        }
        if (refreshNeeded) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev513556.app519050.R.id.refresh);
            if (progressActionPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev513556.app519050.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev513556.app519050.R.id.contentAdLayout));
    }

    /**
     * The task is cancelled and cacheBinding cleared so no result opens a dialog on a destroyed
     * activity; the blink timer is stopped so its runnable stops touching the views.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        cacheBinding = null;
        stopBlink();
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no_current_track toast. Refresh saves the scroll position
     * first, so refreshAdapter can restore it once the expanded playlist arrives, then expands and
     * logs a Refresh event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId()) {
            case com.mivorio.dev513556.app519050.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev513556.app519050.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev513556.app519050.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628598251_50e38b5dfc");
                handled = true;
                break;
            // The repeat items count as handled only when a playlist exists.
            case com.mivorio.dev513556.app519050.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev513556.app519050.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev513556.app519050.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The text comes from the service's current track first: its now-playing text unless
            // empty or equal to the no_track string, then the URI of a remote item. Without a
            // service track the playlist's current item is used, and the station name is the last
            // fallback.
            case com.mivorio.dev513556.app519050.R.id.share:
            {
                String shareText = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(com.mivorio.dev513556.app519050.R.string.no_track)))) {
                        shareText = getString(com.mivorio.dev513556.app519050.R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && (item.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = getListeningToText(item);
                }
                if (shareText.length() == 0) {
                    shareText = getString(com.mivorio.dev513556.app519050.R.string.listening_to, new Object[]{StationNames.getName(this, stationId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case com.mivorio.dev513556.app519050.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev513556.app519050.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev513556.app519050.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position is saved here so refreshAdapter can restore it when the playlist is next
     * shown.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 the artist, album, year, stream and description sections are each shown with
     * heading and divider only when their text is non-empty, and hidden otherwise; an empty title
     * falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    String text;
                    if ((title != null) && (title.length() > 0)) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(com.mivorio.dev513556.app519050.R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }
                View headingView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.artist_heading);
                View lineView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                headingView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.album_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                headingView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.year_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                headingView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                headingView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.description_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post so it runs after the dialog has
                        // laid out its content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev513556.app519050.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            // For dialog 3 the item in cacheBinding decides the fetch: live streams use
            // StreamInfoTask, asset files AssetInfoTask and other files RemoteTrackInfoTask, each
            // kept in trackInfoTask so it can be cancelled.
            final AudioItem item = cacheBinding;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again; its dialog opens
                    // without stream details.
                    if (isNewBadHtml(item.uri)) {
                        cacheBinding = item;
                        StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
                            public final void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            public final void onError(String html, int code)
                            {
                                // Only error codes -3 and -1 record the html in lastBadHtml.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                cacheBinding = item;
                // Runs when tags arrive: clears the task and item, closes dialog 3, fills the base
                // fields from the item and then overlays artist, album and year from the tags
                // before showing dialog 2.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    public final void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        cacheBinding = null;
                        removeDialog(3);
                        fillTrackInfo(item, null);
                        // A file's tags fill the rows fillTrackInfo leaves blank.
                        if (info != null) {
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                        }
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        // Example: folder audio and uri song.mp3 give audio/song.mp3, and an empty
                        // folder leaves song.mp3; without a playlist DEFAULT_AUDIO_FOLDER is used.
                        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        cacheBinding = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch, so the progress dialog is removed, posted
            // because it is still being shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * permission_id is the request code requestRingtone used, 1, 2 or 3, mapped to ringtone types
     * 1, 2 and 4 as there. A denial or an empty result does nothing, and the stored request is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int permission_id, String[] permissions, int[] granted) {
        switch (permission_id) {
            case 1:
                if ((granted.length > 0) && (granted[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if ((granted.length > 0) && (granted[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if ((granted.length > 0) && (granted[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(permission_id, permissions, granted);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, coming back refreshes the ads and checks the manager's status:
     * EXPANDED runs a new expansion, SAVED reloads the file with a one-day max age, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (playlistExpandable) {
            AdManager.refresh();
            status = Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that an instance is being retained; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (cacheBinding != null) {
            outState.putParcelable("GettingTrackInfo", cacheBinding);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while dialog 2 is showing; otherwise no
        // TrackInfoScrollY is stored and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
     * Binds AudioService with a START intent unless already bound or binding; serviceBinding is
     * set before the call so a second onStart does not bind twice. cacheBound takes bindService's
     * return, so a failed cache bind is tried again on the next start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = com.mivorio.dev513556.app519050.PodcastPreferences.getPlayerType(this);
        if ((!serviceConnected) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), Blinker, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so every visible period has one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Before the service connects this returns without effect; the connection callback calls
        // it again.
        updateNowPlayingUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Then the cache sync
     * task, both bindings, all three receivers and the progress ticks are torn down; dropping the
     * title and seek bar references makes later code look them up again, and hideRefreshProgress
     * also clears the pending flag.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(Blinker);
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the control bar background unchanged; textColor goes to
     * applyThemeColor, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev513556.app519050.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The label is made visible as the timer starts, so blinking begins from a shown state.
     */
    private void startBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label ends visible whatever phase the timer was stopped in.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the progress is
     * marked pending so onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        this.progressActionPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressActionPending = false;
    }

    /**
     * Runs only while the service is on this playlist. The title is set only when trackTitleView
     * is null, as after playTrack or onStop, so titles set by broadcasts are kept. With a current
     * track the time is shown and, while playing, the progress runnable is restarted; removing it
     * first keeps a single chain, since two would update twice a second. Play or pause then
     * follows isPlaying.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && (isCurrentPlaylistActive())) {
            boolean playing = audioService.hasCurrentTrack();
            if (playing) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                playing = audioService.isPlaying();
                if ((playing) && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            playing = audioService.isPlaying();
            updatePlayControls(playing);
        }
    }

    /**
     * The manager saves its current playlist, so this activity's playlist is made current before
     * the SAVE intent goes out.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628598251_50e38b5dfc_playlist.json");
        Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the row is
     * played and a Play event logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628598251_50e38b5dfc");
    }

    /**
     * Updates the controls from the audio service's broadcasts; every broadcast is ignored while
     * the service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state = null;
            String stateChangedAction = "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED";
            if (isCurrentPlaylistActive()) {
                SeekBar seekBarView;
                if (stateChangedAction.equals(action)) {
                    state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown STATE extra.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Stopped resets progress and time, shows play, starts blinking and blanks
                        // the title unless it already reads no_track.
                        case Stopped:
                            seekBarView = seekBar;
                            if (seekBarView == null) {
                                seekBarView = (SeekBar) findViewById(R.id.seekbar);
                                seekBar = seekBarView;
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayControls(false);
                            startBlink();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                state = "";
                                setTrackTitle(state);
                            }
                            break;
                        // Preparing shows the service's now-playing text, shows pause and blinks
                        // at 0:00; Playing refreshes everything; Paused shows play and stops
                        // blinking.
                        case Preparing:
                            if (audioService != null) {
                                String track = audioService.getNowPlayingText();
                                setTrackTitle(track);
                            }
                            updatePlayControls(true);
                            startBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayControls(true);
                            startBlink();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            stopBlink();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    stateChangedAction = "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED";
                    // Position updates move the seek bar when it is present and set the time label
                    // in every case.
                    if (stateChangedAction.equals(action)) {
                        seekBarView = seekBar;
                        if (seekBarView != null) {
                            int extra = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);

                            seekBarView = seekBar;
                            seekBarView.setProgress(extra);
                            String time = TimeFormatter.format(extra);
                            setTimeText(time);
                        } else {
                            int extra = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                            String time = TimeFormatter.format(extra);
                            setTimeText(time);
                        }
                    } else {
                        stateChangedAction = "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED";
                        // An empty now-playing text becomes no_track; a non-empty one is blanked
                        // while the service is stopped and the current title is not no_track.
                        if (stateChangedAction.equals(action)) {
                            String extra = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                            if ((extra != null) && (extra.length() != 0)) {
                                if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                    state = "";
                                    extra = state;
                                }
                            } else {
                                extra = getString(R.string.no_track);
                            }
                            setTrackTitle(extra);
                        } else {
                            stateChangedAction = "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED";
                            // TRACK_CHANGED needs no work here; ERROR shows its message as the
                            // title.
                            if (!stateChangedAction.equals(action)) {
                                stateChangedAction = "com.mivorio.dev513556.app519050.broadcast.ERROR";
                                if (stateChangedAction.equals(action)) {
                                    String extra = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                                    if (extra != null) {
                                        setTrackTitle(extra);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String expected = "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET";
            if (expected.equals(action)) {
                return;
            }
            expected = "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR";
            expected.equals(action);
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with the saved repeat mode and
     * the current shuffle mode; NOT_LOADED starts an expansion; ERROR with status ERROR_EXPANDING
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the playlist held before this load replaces it:
                // false without a service or when the service holds a different playlist.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    updateService = false;
                }
                // REPEAT_MODE defaults to OFF; a saved name that is not a RepeatMode constant
                // makes valueOf throw.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist cp = Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.getCurrentPlaylist();
                if (cp != null) {
                    playlist = cp;
                    // Repeat is set to the saved mode, else OFF, and shuffle is re-read on every
                    // load, so any values stored in the loaded file are not used.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;
                    // After applyPlaylist the adapter is refreshed and the loaded list saved back,
                    // then the service gets it directly when updateService allows and the controls
                    // are refreshed; a paused service on this playlist stops the blink.
                    applyPlaylist(playlist);
                    refreshAdapter();
                    savePlaylistState();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && (isCurrentPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        stopBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Works like LOADED except that nothing is saved here, since the expand request asked
            // the manager to save, and the refresh progress is hidden even when no playlist came
            // back.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist cp = Shoutcastradio_1628598251_50e38b5dfc_PlaylistManager.getCurrentPlaylist();
                if (cp != null) {
                    playlist = cp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts reach the status check; PLAYLIST_SAVED needs no work.
            if ((!"com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && ("com.mivorio.dev513556.app519050.Shoutcastradio_1628598251_50e38b5dfc.PlaylistManager.broadcast.ERROR".equals(action))) {
                String statusText = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk, the
     * network and the service's playback, off the main thread, reading all state through activity.
     * It returns whether any record changed, and onPostExecute redraws the rows in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1628598251_50e38b5dfc activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistsEqual = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistsEqual ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int j = 0; (j < count) && (!isCancelled()); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry stays cached only on wifi with its file present,
                                // otherwise the flag is cleared; a DOWNLOADED entry becomes cached
                                // under the same condition and falls back to NONE otherwise.
                                // Example: off wifi, a cached entry whose file exists still loses
                                // the flag.
                                if (cacheItem.cached) {
                                    if (!((wifi) && (activity.isFileCached(cacheItem.fileName)))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((wifi) && (activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is queued again while connected; a PLAYING or
                                // STREAMING entry that is not the service's current item becomes
                                // STOPPED.
                                if ((mobile) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playlistsEqual) || (!isCurrent))) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if ((playlistsEqual) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached and downloaded reconciliation
                    // runs.
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < n) && (!isCancelled()); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if ((wifi) && (activity.isFileCached(cacheItem.fileName))) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if ((wifi) && (activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and a record changed.
            Boolean changedValue = (Boolean) result;
            if (!isCancelled()) {
                boolean changed = changedValue.booleanValue();
                if ((changed) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
