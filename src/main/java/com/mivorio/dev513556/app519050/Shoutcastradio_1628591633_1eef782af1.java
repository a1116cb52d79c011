/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps per-track cache marks in step through a bound AudioCacheService.
 * Playback, cache, playlist-manager and ringtone services report back through local broadcasts
 * that inner receivers turn into screen updates. An expandable playlist is loaded or expanded by
 * the playlist manager service, and the activity then adopts the manager's current playlist
 * instance; otherwise the playlist is built at once from resource arrays. onStart binds the
 * services and registers the receivers, onStop reverses every step, and the track-info and confirm
 * dialogs keep their contents across recreation in the saved bundle.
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
import android.content.res.Resources;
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
 * Receives clicks from the control buttons through onClick, and row clicks and context-menu
 * requests from PlaylistAdapter, which is given this object for all three listener roles when
 * refreshList creates it.
 */
public class Shoutcastradio_1628591633_1eef782af1 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean showControls = true;
    /**
     * Contents of the track info dialog. showTrackInfo and the asset failure path fill them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them over a
     * recreation. showTrackInfo sets artist, album and year to empty strings, so those rows are
     * then hidden.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * trackInfoScrollY is the dialog scroll offset, saved only while the dialog shows and
     * reapplied after layout in onPrepareDialog. radioIconId uses -1 for "not chosen"; onCreate
     * then takes StationNames.getDefaultIndex, and the share fallbacks pass it to
     * StationNames.getName.
     */
    int trackInfoScrollY, radioIconId = -1;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * so that onPrepareDialog can start the lookup, is parcelled into the bundle so a recreated
     * screen restarts it, and is cleared on completion, cancel, asset failure and destroy.
     */
    AudioItem gettingTrackInfo;
    /**
     * Held so that cancelling the progress dialog or destroying the activity can cancel the
     * running lookup with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * hasChangedHtml compares live-stream URIs with this value; a match makes onPrepareDialog skip
     * the stream lookup. It is restored from and saved under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. When it comes back true
     * from the bundle, onCreate loads an expandable playlist with max age 0 instead of one day.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * May be swapped for another instance: onServiceConnected adopts the service's copy when it is
     * the same playlist, and the playlist manager broadcasts replace it with the manager's current
     * playlist.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connection and cleared in onDestroy. Almost every path checks it
     * for null, since it stays null until the first connection arrives.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * Group code and row of a ringtone request that waits on a permission dialog or the system
     * settings screen; -1 means nothing waits. Every end path (grant, denial, cancel, completion)
     * resets both.
     */
    private int pendingPermissionRequest = -1, pendingTrackPosition = -1;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen.
     */
    private Toast toast = null;
    /**
     * Start values only; applyToolbarColor replaces primaryColor when given a colour or a themed
     * toolbar, and always recomputes accentColor from it.
     */
    private int primaryColor = -536870913, accentColor = -536870913;
    /**
     * bindingPending is set as soon as bindService is called and cleared on connection, so onStart
     * and playTrack do not bind a second time while a connection is under way; onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false, bindingPending = false;
    /**
     * Each flag gates both the context menu entry and the handling of its group in
     * onContextItemSelected; ringtone also needs a phone radio.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    /**
     * When true the share item is forced onto the toolbar with its own icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;
    /**
     * Started when the cache service connects and cancelled in onStop, so onPostExecute skips the
     * adapter refresh for a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoHolder serviceHolder;
    /**
     * Last text passed to setTrackTitle, kept even if the view is missing. It is saved in the
     * bundle and compared with the no_track string to decide when a stopped state clears the
     * title.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, so start requests before the menu
     * exists are parked in progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressStartPending asks for the refresh animation once the menu item exists and survives
     * recreation in the bundle. retainingInstance is set in onRetainCustomNonConfigurationInstance
     * and cleared in onPause. needRefreshAction keeps the refresh item in the menu.
     * autoPlayPending asks refreshList or onServiceConnected to start track 0.
     */
    private boolean progressStartPending, retainingInstance, needRefreshAction, playlistExpandable, autoPlayPending;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * whichever of onServiceConnected or refreshList sees it first consumes it and sets it back to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate, -1 if no display was returned.
     */
    private int lastRotation = -1;
    // Runnable updates the time display
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // isPlaylistPlaying() needs a bound service, a local playlist and the same playlist in
            // the service; when another playlist is loaded there, the listener is handed null
            // instead of the service.
            return isPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * Reads the service position once per run and shows it. It reposts itself after 1000 ms only
     * while the service reports playing, so the loop ends on its own after a pause or stop. After
     * onStop nulls seekBar, it posts on currentTimeView instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's "no position" value; the bar receives it as given and
                    // the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Same as above for the case with no seek bar: only the time text is updated.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    // BlinkTimer makes the time blink
    private BlinkTimer blinker;
    private boolean blinkVisible = false;
    // Handler posts screen updates to the UI thread
    private final Handler handler = new Handler();
    /**
     * Connection for AudioService. On connect it refreshes the controls, restarts the blink if
     * paused, reconciles which playlist instance both sides use and starts any requested
     * auto-play.
     */
    ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service; the
            // null checks below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindingPending = false;
            // Runs before the playlist reconciliation below, so it judges isPlaylistPlaying()
            // against the playlist the service held at connect time.
            updateNowPlaying();
            // Start time blinking if paused
            if (audioService != null) {
                // The blink is resumed here because onStop stops it; this is the first point after
                // a bind where the paused state can be read.
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Three cases: the service has no or an empty playlist, so this one is handed over
            // with auto-play off; the service holds the same playlist, so the activity adopts the
            // service's instance to show its current track and state; otherwise the service keeps
            // its own playlist untouched.
            if (playlist != null && audioService != null) {
                Playlist appPlaylist = audioService.getPlaylist();
                if (appPlaylist == null || appPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(appPlaylist)) {
                        playlist = appPlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        // Tell playlist adapter to show current track
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(appPlaylist);
                        }
                    }
                }
                // A requested row wins over autoPlayPending; the return skips the track-0 start
                // below, and both requests are cleared.
                if (autoPlayTrack >= 0) {
                    // Start requested track (and stop if already playing)
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it selects the cache file, merges this screen's
     * cache file into it, then starts a CacheSyncTask to check each playlist item against files on
     * disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchCache comes first so that the merge writes into "audio_cache.dat" rather than
            // whatever file was active before.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1628591633_1eef782af1_cache.dat");
            // The task reads playlist, audioService and audioCacheService from the activity it is
            // given, so that field must be set before execute().
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1628591633_1eef782af1.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    public Shoutcastradio_1628591633_1eef782af1() {
        super();
        // Each BlinkTimer tick flips currentTimeView between visible and invisible; the timer is
        // started for the paused state and stopped by stopBlinking, which forces the view visible
        // again.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // The view is looked up lazily and nulled nowhere else, but a tick can arrive
                // before setCurrentTimeText has found it.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Toggled only when the view exists, so the first shown tick after a start
                    // makes it invisible when blinkVisible starts false.
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Returns "radio_event", the lower-cased "Radio" with "_event" appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text "title (artist, album, year) uri", omitting missing parts. Example:
     * title "Song", year "1999", uri "u" gives "Song (1999) u". An item without a title shares its
     * URI alone. A null item, or one with neither title nor URI, gives an empty string, not
     * wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        // Stays empty for a null item or an item with neither title nor URI, which makes the
        // method return "" rather than a listening_to sentence.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // May include metadata from the stream server
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Builds the bracket from whichever of artist, album and year exist,
                // comma-separated in that order. Example: title "Song", artist "A", album "B",
                // year "1999" gives "Song (A, B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata;
                    metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        // Album without artist: title "Song", album "B", year "1999" gives "Song
                        // (B, 1999)".
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    title = metadata;
                }
                // The URI is appended after a space only when the item reports a shareable URI;
                // otherwise the title text is shared alone.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    String uri = item.uri;
                    title += uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Sets one ringtone slot for a row once storage write access is present. Already granted: the
     * group code is mapped to a RingtoneManager type and setRingtone runs at once. Not granted: a
     * rationale dialog or a direct system request follows, and onRequestPermissionsResult finishes
     * the job.
     */
    private void requestStorageAndSetRingtone(final int ringtoneType, final int position) {
        // Stored first because the answer arrives later in onRequestPermissionsResult, which only
        // receives the request code.
        pendingPermissionRequest = ringtoneType;
        pendingTrackPosition = position;
        // The group constant doubles as the permission request code, so GROUP_RINGTONE,
        // GROUP_NOTIFICATION and GROUP_ALARM map straight back to a ringtone type in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // first sees the file_save_permission_request text and an OK/Cancel choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires this one listener to both buttons, so the switch
                        // on which tells OK from Cancel; only OK goes on to the system request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1628591633_1eef782af1.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale needed: the system dialog is requested directly, with the group
                // code as request code.
                ActivityCompat.requestPermissions(Shoutcastradio_1628591633_1eef782af1.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Any other group code matches no case, so nothing is set, but the pending values
                // are still cleared below.
                case GROUP_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished here without a dialog, so nothing stays pending.
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Finishes a storage request started by requestStorageAndSetRingtone. The request code is the
     * group constant, and the row comes from pendingTrackPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                // grantResults is empty when the request was interrupted, which is treated like a
                // denial: nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Request codes that are not ringtone groups go to the superclass handler.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, including denials and codes passed to super, so a stale row
        // is never reused.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Resumes the ringtone flow after the system write-settings screen opened by
     * requestWriteSettingsAndSetRingtone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GRANT_WRITE_SETTINGS_PERMISSION_REQUEST) {
            // resultCode is not consulted; canWriteSettings() rechecks the real permission state
            // after the settings screen closes.
            if (canWriteSettings()) {
                // With write access, the flow moves on to the storage permission step using the
                // saved group and row, which requestStorageAndSetRingtone stores again.
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestStorageAndSetRingtone(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Example: lastBadHtml null and
     * html "u" gives true; html null gives false, so a live stream with a null URI gets empty info
     * instead of a lookup.
     */
    private boolean hasChangedHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, accepting it
     * only up to maxAge milliseconds old. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1628591633_1eef782af1_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628591633_1eef782af1_playlist.json");
        // onCreate passes one day, or 0 while track info is shown or being fetched; onRestart
        // passes one day.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the user to open the system write-settings screen before a ringtone is set. The group
     * and row are stored first, because the answer comes back through onActivityResult, which then
     * continues with requestStorageAndSetRingtone.
     */
    private void requestWriteSettingsAndSetRingtone(final int ringtoneType, final int position) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this application's package, so the settings screen
                        // opens on its own toggle; startActivityForResult brings the user back to
                        // onActivityResult with GRANT_WRITE_SETTINGS_PERMISSION_REQUEST.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, GRANT_WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /** The track info helpers: the finished task is let go. */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    /** No item is waiting for track info any more. */
    void resetTrackInfoState() {
        gettingTrackInfo = null;
    }

    /**
     * Starts the next track info dialog scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows the info dialog for an item, with stream server figures when a real StreamInfo is
     * given. The work is posted to the UI handler, so it is safe to call from a task callback; the
     * task references are cleared before posting.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Remove internal references
        trackInfoTask = null;
        // Cleared before the post so a cancel arriving meanwhile finds no task to cancel and does
        // not remove a dialog about to be replaced.
        gettingTrackInfo = null;
        // Ensure this code runs on the UI thread
        if (handler != null) {
            // The posted runnable removes the progress dialog, fills the trackInfo fields, then
            // shows DIALOG_TRACK_INFO, whose onPrepareDialog copies the fields into the view.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ensure progress dialog is not shown
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Fill with framework/dialog fields
                    String shoutcastStuff;
                    // StreamInfo.empty() is compared by reference. onFailure and the unchanged-URI
                    // path pass exactly that object, and both show only the item's title.
                    if (info != null && info != StreamInfo.empty()) {
                        // The title gets the server's current song after a blank line. Example:
                        // item "Radio X" and song "Tune" give "Radio X", an empty line, then
                        // "Tune". An empty song title leaves the item title alone.
                        String newLine = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getSongTitle().length() > 0) {
                            title += newLine + newLine + info.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // status 0 selects the offline text, any other value online; the listener
                        // counts, peak, maximum and bitrate follow on separate lines.
                        shoutcastStuff = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        // No real info: only title and description are shown, and the server
                        // section is emptied so its rows are hidden.
                        trackInfoTitle = item.title;
                        shoutcastStuff = "";
                    }
                    trackInfoShoutcast = shoutcastStuff;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // For a managed dialog created earlier, showDialog reuses the instance and
                    // runs onPrepareDialog again, which is what refreshes the rows.
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows either play or pause. Pause is shown only when playing is true and this screen's
     * playlist is the one loaded in the service; in every other case play is shown.
     */
    private void updatePlayControls(boolean playing) {
        // Update play/pause button states
        boolean playlistPlaying = (playing && isPlaylistPlaying());
        // Buttons are looked up on first use, since this can run from a broadcast before
        // onCreate's lookups have succeeded.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets shuffle on the local playlist and on the service's playlist separately, as they can be
     * different instances. The mode is stored under PLAYLIST_MODE, where getShuffleMode looks
     * first. The menu passes null text, so only the indicator button produces a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        // Stored even with no playlist at all, so the next playlist built or loaded picks it up
        // through getShuffleMode.
        saveShuffleMode(mode);
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat is changed through the service setter and on the local field, then stored under
     * REPEAT_MODE. Loading or expanding a playlist later sets the local mode from REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            // The service setter is used here rather than setting the field on the service's
            // playlist directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        saveRepeatMode(mode);
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons report to the same click listener, which switches on
     * the button id, while back or an outside tap reports only to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onConfirmClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirmClickListener)
                .setNegativeButton(android.R.string.cancel, onConfirmClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists, the
     * request is parked in progressStartPending, which onCreateOptionsMenu checks and the bundle
     * keeps across recreation.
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
     * Collapses the progress view if the item exists and always drops any parked start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Colours the play, pause and stop icons and the title and time text. -1 means take the text
     * colour of the toolbar_theme; when that attribute is absent, primaryColor keeps its previous
     * value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // There is a toolbar_theme, so base the color on it
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            // Using a solid color
            primaryColor = color;
        }
        // Accent falls back to the primary colour and is only replaced when a toolbar theme
        // exists.
        accentColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        // Apply primaryColor to some views
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha and replaces its colour with primaryColor.
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a row's track as ringtone, notification or alarm by starting SetRingtoneService with
     * the item, the playlist folder and the type. Checks run in order: storage mounted, playlist
     * present, valid index, not a live stream, and for ringtones a phone radio; each failure shows
     * its own toast.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        // Set the selected audio item as ringtone, notification sound or alarm
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range row leaves item null and leads to the could-not-get-item toast
                // rather than an exception.
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    // A live stream cannot be stored as a sound, and the toast names the chosen
                    // slot through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Shoutcastradio_1628591633_1eef782af1.this, getString(
                                R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Shoutcastradio_1628591633_1eef782af1.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the file work; its RINGTONE_SET and ERROR broadcasts go
                        // to SetRingtoneReceiver.
                        Intent intent = new Intent(Shoutcastradio_1628591633_1eef782af1.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Shoutcastradio_1628591633_1eef782af1.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Shoutcastradio_1628591633_1eef782af1.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for a type outside the three RingtoneManager types, which
            // every caller here avoids.
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Shoutcastradio_1628591633_1eef782af1.this, getString(
                    R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses the single Toast so rapid toggles replace the
     * message instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Shoutcastradio_1628591633_1eef782af1.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is found lazily because the receivers and updateNowPlaying can run before onCreate
     * has looked anything up.
     */
    private void setCurrentTimeText(String text) {
        // Ensure that currentTimeView is initialized before using
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a row in the service. The adapter must have an item at that index and the service
     * must be bound; the playlist is handed over, then a play intent carrying TRACK_INDEX is sent
     * through startService, so the service keeps running after the screen unbinds.
     */
    private void playTrack(int index) {
        // Start playing the selected track (and stop other track, if needed)
        if (playlist != null) {
            // The local index moves even when playback cannot start, so the list still marks the
            // chosen row.
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this assumes onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        Object item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Shoutcastradio_1628591633_1eef782af1.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view makes updateNowPlaying write the new title, since it only sets the
            // title while this field is null.
            trackTitleView = null;
            // Without a bound service the play intent is also bound to; updateNowPlaying then runs
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so saving state and the
     * stopped-state checks still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Ensure that trackTitleView is initialized before using
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeDescription;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeDescription = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeDescription = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeDescription = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeDescription);
    }

    /**
     * Needs both the timer and the view; the view is forced visible because the last tick may have
     * hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns audio service broadcasts into screen updates. Every broadcast is ignored unless this
     * screen's playlist is the one loaded in the service, so another screen's playback never
     * changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            // STATE carries a PlaybackState constant name; valueOf throws for a null or unknown
            // name.
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                // Get state information from broadcast
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // Handle states that affect display
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: the new title comes from the service, pause is shown, blinking
                    // stops and time resets to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayControls(true);
                        // Stop blinking at 0:00
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the seek bar is found again if onStop cleared it, time resets, play
                    // is shown, and the title is cleared unless it is the no_track text.
                    case Stopped:
                        // Ensure that seekBar is initialized before using
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Show play button
                        updatePlayControls(false);
                        // Stop blinking and show time
                        stopBlinking();
                        // The no_track text survives a stop; any other status, such as a track
                        // title or an error message, is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear status text
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateNowPlaying restarts the progress loop and writes the title if
                    // needed.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        // Stop blinking
                        stopBlinking();
                        break;
                    // Paused: play is shown and the time starts blinking until stopBlinking.
                    case Paused:
                        // Show play button
                        updatePlayControls(false);
                        // Start blinking the time
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their play-state marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // Display position update
                if (seekBar != null) {
                    // Missing SEEK_POSITION counts as 0, shown as "0:00"; the bar is only moved
                    // when it exists.
                    int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String timeDisplay = TimeFormatter.format(pos);
                    setCurrentTimeText(timeDisplay);
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    String timeDisplay = TimeFormatter.format(pos);
                    setCurrentTimeText(timeDisplay);
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // when the service is stopped and the status is not no_track, so a stopped screen
                // does not show a stale title.
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Playback has stopped, so clear the text unless it is "No track"
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // A missing ERROR_MESSAGE leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background check of the cache records for each playlist item against files on disk, also
     * refreshing queued downloads and play-state marks. It returns a Boolean that tells
     * onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute(); the task reads the playlist and both
         * services from it.
         */
        Shoutcastradio_1628591633_1eef782af1 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true when any record's cached flag or state was written, which triggers the
            // list redraw.
            boolean changed = false;
            // The three references are copied once, so the loop keeps using the same objects even
            // if the activity fields change meanwhile.
            final Playlist list = activity.playlist;
            final AudioService player = activity.audioService;
            final AudioCacheService cache = activity.audioCacheService;
            if (list != null && cache != null) {
                boolean storedStateChanged = false;
                // Network state is read once for the whole pass and used to decide whether queued
                // downloads are resubmitted.
                final boolean isOnline = NetworkState.isConnected();
                boolean isSamePlaylist = false;
                // With the audio service bound, play marks are also updated; without it, only the
                // file checks in the second loop run.
                if (player != null) {
                    // A placeholder item stands in when the service holds another playlist, so no
                    // row is treated as the current one.
                    AudioItem currentItem = AudioItem.empty();
                    isSamePlaylist = list.isSamePlaylist(player.getPlaylist());
                    if (isSamePlaylist) {
                        currentItem = player.getCurrentItem();
                    }
                    int size = list.size();
                    // The loop stops early when onStop cancels the task.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Rows whose URI has no cache record are skipped by the file checks
                            // but can still get a play mark below.
                            if (cache.contains(url)) {
                                CacheItem ci = cache.getCacheItem(url);
                                // A record marked cached whose file is missing, or has no file
                                // name, is unmarked. Example: fileName "a.mp3" with no file at
                                // getCachePath("a.mp3") gives setCached(url, false).
                                if (ci.cached) {
                                    boolean deleted = true;
                                    if (cache != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            File file = new File(cache.getCachePath(ci.fileName));
                                            if (file.exists()) {
                                                deleted = false;
                                            }
                                        }
                                    }
                                    if (deleted) {
                                        // Cache file does not exist
                                        cache.setCached(url, false);
                                        storedStateChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED but not marked cached: a present file marks it
                                    // cached, a missing one resets the state to NONE; both count
                                    // as a change.
                                    boolean deleted = true;
                                    if (cache != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            File file = new File(cache.getCachePath(ci.fileName));
                                            if (file.exists()) {
                                                deleted = false;
                                            }
                                        }
                                    }
                                    if (deleted) {
                                        // Cache file does not exist
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        cache.setCached(url, true);
                                    }
                                    storedStateChanged = true;
                                }
                                // ci was fetched before the writes above, so this still reads the
                                // state as it was at the start of this item.
                                CacheItem.CacheState cacheState = ci.state;
                                // QUEUED items are queued again only while online, and only if
                                // downloadable and not a live stream.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING marks left on any row other than the
                                    // service's current item are reset to STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        cache.setState(url,
                                                CacheItem.CacheState.STOPPED);
                                        storedStateChanged = true;
                                    }
                                }
                            }
                            // The current item's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the mark
                            // as it was.
                            if (isSamePlaylist && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setState(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    storedStateChanged = true;
                                } else if (player.isPaused()) {
                                    cache.setState(url,
                                            CacheItem.CacheState.PAUSED);
                                    storedStateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as above; play marks are left alone because there is no
                    // player to consult.
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.contains(url)) {
                                CacheItem ci = cache.getCacheItem(url);
                                if (ci.cached) {
                                    boolean deleted = true;
                                    if (cache != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            File file = new File(cache.getCachePath(ci.fileName));
                                            if (file.exists()) {
                                                deleted = false;
                                            }
                                        }
                                    }
                                    if (deleted) {
                                        // Cache file does not exist
                                        cache.setCached(url, false);
                                        storedStateChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean deleted = true;
                                    if (cache != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            File file = new File(cache.getCachePath(ci.fileName));
                                            if (file.exists()) {
                                                deleted = false;
                                            }
                                        }
                                    }
                                    if (deleted) {
                                        // Cache file does not exist
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        cache.setCached(url, true);
                                    }
                                    storedStateChanged = true;
                                }
                            }
                        }
                    }
                }
                // changed only reports that marks were written; the items themselves are redrawn
                // by the adapter.
                if (storedStateChanged) {
                    // Tell adapters that items changed
                    changed = true;
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.audioCacheService;
            }
            // Report results
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Tell adapter to show current track, etc.
            Boolean changed = (Boolean) result;
            // A cancelled task, such as one stopped in onStop, does not touch the list.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Handles the playlist manager's results. Loaded or expanded playlists replace the local one
     * with the manager's instance, restore stored repeat and shuffle modes and pass it to the
     * service. A missing saved playlist triggers an expansion, and expand errors stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action string starts with this screen's class name, so only its own manager's
            // broadcasts match.
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decide whether to switch audio service to the loaded playlist
                boolean restoreAudioServicePlaylist = true;
                // && binds tighter than ||: the restore is skipped when there is no service, or
                // when the service has a playlist that differs from the old local one. A service
                // with no playlist keeps the restore on. The check runs before playlist is
                // replaced.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    restoreAudioServicePlaylist = false;
                }
                // valueOf throws if REPEAT_MODE holds a name that is not a RepeatMode constant.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                        getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist appPlaylist = Shoutcastradio_1628591633_1eef782af1_PlaylistManager.getCurrentPlaylist();
                if (appPlaylist != null) {
                    // From here on the activity uses the manager's instance. Repeat is set to the
                    // saved mode, else OFF, and shuffle is taken from getShuffleMode() on every
                    // load, so these settings from the loaded data are overwritten.
                    playlist = appPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    // Done before refreshList, so the auto-play check there compares against a
                    // service that already holds this playlist when the sync goes through.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved straight back through the manager; an expanded
                    // one is not saved here because the expand request itself asked for a save.
                    savePlaylist();
                    // True here implies audioService is non-null, because a null service sets the
                    // flag false above.
                    if (restoreAudioServicePlaylist) {
                        // audioService is still using the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    // Title, time and controls are refreshed for the new instance, and the blink
                    // below resumes a paused track.
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                // Restart blinker
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist: build it again from the resource arrays through the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Decide whether to switch audio service to expanded playlist
                boolean restoreAudioServicePlaylist = true;
                // Same decision as for PLAYLIST_LOADED, made against the playlist the activity
                // held before the swap.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    restoreAudioServicePlaylist = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                        getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist appPlaylist = Shoutcastradio_1628591633_1eef782af1_PlaylistManager.getCurrentPlaylist();
                if (appPlaylist != null) {
                    playlist = appPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (restoreAudioServicePlaylist) {
                        // audioService is still using the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS holds a PlaylistStatus name; valueOf throws for an unknown one. Only
                // ERROR_EXPANDING stops the animation, and a missing extra does nothing.
                String s = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (s != null) {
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

    /**
     * Hands a replacement playlist to the service while keeping its current track where possible.
     * The service's playlist is left in place when it belongs to another playlist; otherwise the
     * new one gets the service's current index and playback state before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hand the new playlist to the audio service, keeping the current track if possible
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, the checks are skipped and the new playlist is
            // handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // playlist is the field, which both callers have already set to newPlaylist; when
                // the service's copy matches, the index is kept as it is and only the state is
                // copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist in the service means another screen is using it, so
                    // nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The audio service has switched to another playlist
                        return;
                    }
                    // The index is recomputed when the service has none or its item at that index
                    // is not the service's current item, looking the item up first, then its URI.
                    // Example: a current track that moved from row 2 to row 4 gives 4.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Update currentIndex to point to the same track if possible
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
                    // -1 or any other index outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied even on the matching path, so the list shows the service's real playing,
                // paused or stopped state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Shows the current playlist and then handles any pending auto-play. The first call creates
     * the adapter with this activity as its three listeners; later calls swap the playlist into
     * the existing adapter.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int rowLayoutId = R.layout.audio_list_row_shoutcastradio_1628591633_1eef782af1;
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, rowLayoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list scrolls back to the first fully visible row stored by saveScrollPosition, or
        // row 0.
        restoreScrollPosition();
        // Start selected track, if needed
        if (playlist != null && audioService != null) {
            // A requested row is played only when the service is stopped, or paused on a different
            // playlist, so playback under way is not interrupted; the request is dropped either
            // way.
            if (autoPlayTrack >= 0) {
                // Start requested track (and stop if already playing)
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing to do when no track-0 start is pending.
                if (!autoPlayPending) {
                    return;
                }
                // Same rule as above, starting at track 0.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only when a request was handled, so pending auto-play is cleared once acted
            // on.
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file named after an audio activity; PLAYLIST_MODE and REPEAT_MODE live
     * here.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts from the mode stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        String saved = getAudioPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // valueOf throws if the stored text is not a ShuffleMode constant name.
            result = Playlist.ShuffleMode.valueOf(saved);
        }
        // Without a stored mode, the local playlist's mode is used, then the service's, and
        // SEQUENTIAL when neither exists.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * getPreferences is private to this activity class; "listIndex" defaults to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int pos = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as row 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", pos);
                    if (playlist != null) {
                        // Playback state name and current index are stored beside the scroll row;
                        // they are written here and not read back in this class.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    e.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; most display updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        // Is this playlist loaded in the AudioService?
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored on every pause so that onCreate, refreshList and the refresh action return to the
        // same row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads an expandable playlist on return. A playlist left EXPANDED is expanded again. A
     * SAVED one is loaded if at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Only EXPANDED and SAVED lead to work; any other status leaves the current list as it
            // is.
            PlaylistStatus status = Shoutcastradio_1628591633_1eef782af1_PlaylistManager.getStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; the flag stays set until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628591633_1eef782af1_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by every instance of this screen because it is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the controls and list, restores track info state, and chooses how the playlist
     * arrives: loaded or built here when the manager is idle, or left to the manager's running job
     * when it is busy. It finishes with volume stream, ad slot, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflate and configure the UI
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the toolbar title
        setToolbarTitle(R.string.Shoutcastradio_1628591633_1eef782af1_activity_title);
        // Get the play/pause/stop buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; a null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Hide when no layout is inflated
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired to onClick, which switches on the view id.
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

        // The listener goes on a local lookup; the seekBar field is filled later in onStart.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        // Get the list view ready
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is assumed present in audio_main; the same layout manager is used to save and
        // restore the scroll row.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only a -1 value is replaced, so a set index is kept.
        if (radioIconId == -1) {
            radioIconId = StationNames.getDefaultIndex(this);
        }
        // Restore old instance state or set defaults
        boolean restoreInfo;
        // restoreInfo is true when the dialog was showing or a lookup was pending; it selects the
        // unlimited reload age below.
        if (savedInstanceState != null) {
            restoreInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup item counts as showing info even when the dialog flag was false.
            if (gettingTrackInfo != null) {
                restoreInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before any playlist or service exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation pending at save time is restarted when the menu is built.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreInfo = false;
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not repeat the requested
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every create, so only autoPlayTrack can start playback from here.
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested from it and a fixed one is
        // built here; when it is busy, its running job will broadcast the result.
        if (!Shoutcastradio_1628591633_1eef782af1_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Shoutcastradio_1628591633_1eef782af1.this,
                    R.array.Shoutcastradio_1628591633_1eef782af1_track_types, R.array.Shoutcastradio_1628591633_1eef782af1_track_files);
            // Expandable playlists get the refresh action and arrive later through
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload without an age limit while track info is shown or pending
                loadPlaylist(!showingTrackInfo && !restoreInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Begin the audio activity with a new playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Shoutcastradio_1628591633_1eef782af1.this);
                // Same name, source, shuffle, repeat and owner as expandPlaylist uses, so both
                // describe the same playlist for isSamePlaylist checks.
                builder.name = "Shoutcastradio_1628591633_1eef782af1/radio_playlist_36";
                Playlist.PlaylistBuilder filledBuilder = builder.addTracks(Shoutcastradio_1628591633_1eef782af1.this,
                        R.array.Shoutcastradio_1628591633_1eef782af1_track_files, R.array.Shoutcastradio_1628591633_1eef782af1_track_titles, R.array.Shoutcastradio_1628591633_1eef782af1_track_descriptions, R.array.Shoutcastradio_1628591633_1eef782af1_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                // The fixed playlist is shown at once; the service link follows when
                // onServiceConnected runs.
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed; after recreation the restored flag
            // is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Shoutcastradio_1628591633_1eef782af1.this,
                        R.array.Shoutcastradio_1628591633_1eef782af1_track_types, R.array.Shoutcastradio_1628591633_1eef782af1_track_files);
            }
            // A running expansion keeps the refresh animation going; before the menu exists it is
            // parked in progressStartPending.
            if (Shoutcastradio_1628591633_1eef782af1_PlaylistManager.isExpanding(this)) {
                // A configuration change happened while expanding
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is read from the default display; it stays -1 if none is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set the toolbar color
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * foregroundColor -1 keeps the current controls background; indicatorColor -1 makes
     * applyToolbarColor use the toolbar theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int indicatorColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
            // The controls container is found by the id music_controls and coloured with the
            // toolbar colour.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Apply theme color to various views
        applyToolbarColor(indicatorColor);
    }

    /**
     * Background colour applied to the controls bar, set only from onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its own icon; otherwise it is removed.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share option
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a start parked in
        // progressStartPending is acted on now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Remove refresh action
            menu.removeItem(R.id.refresh);
        }
        // The superclass finishes the menu with its own three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Shuffle choices leave handled false, so super also sees them; repeat choices count as
        // handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Saves the row, re-expands the playlist through the manager, and logs a Refresh
            // event.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628591633_1eef782af1");
                return true;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Share text priority: the service's current title and shareable URI, then the local
            // current item through describeItem, then the station name. Example: title "Tune" and
            // URI "u" give listening_to("Tune") followed by " u".
            case R.id.share:
                // Get information to allow the user to share this audio item
                String messageText = "";
                // The service's title is used even when the service holds another screen's
                // playlist, as long as it has a current track.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // With no current index, nothing is described and the station name fallback
                    // applies.
                    if (playlist.getCurrentIndex() != -1) {
                        messageText = describeItem(playlist.getCurrentItem());
                    }
                }
                // Empty text at this point falls back to the station name chosen by radioIconId.
                if (messageText.length() == 0) {
                    String brandName = StationNames.getName(this, radioIconId);
                    messageText = getString(R.string.listening_to, brandName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                return true;
            // Sends the stop action through startService; nothing happens without a bound service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Shoutcastradio_1628591633_1eef782af1.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the control buttons by id. Play, pause and stop send service intents; previous and
     * next go through the service only when it holds this playlist, else they move the local index
     * and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over the local playlist, so pressing play takes the
                    // service away from another screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current row is sent, or 0 when there is no local playlist.
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628591633_1eef782af1");
                }
            } else if (id == R.id.pause) {
                // Pause and stop need a bound service and act on whatever it is playing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Service route when this playlist is loaded, local index and redraw when only the
                // local playlist exists, toast when there is none.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Same routing as previous, with the local step marked as a manual advance.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode first, falling back as in getShuffleMode, and
                // toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF. Cycle: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS to OFF, each with a toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Saves dialog contents and flags so onCreate can rebuild the info dialog, resume a pending
     * lookup and restore the title and refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written when a lookup is pending; the key's absence reads back as null.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing and its view exists;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Keys must match the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on every show of a managed dialog. For the info dialog it copies the trackInfo fields
     * into the view; for the progress dialog it starts the lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Needs a showing flag and an inflated view; otherwise the dialog keeps whatever it held
        // last time.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String temp = "";
                    // An empty or missing title is replaced by track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        temp = trackInfoTitle;
                    } else {
                        temp = getString(R.string.track_has_no_title);
                    }
                    tv.setText(temp);
                }
                // Each section has a heading, a divider and a text view; a non-empty value shows
                // all three, an empty one hides all three. The same rule repeats for album, year,
                // server figures and description.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Server figures exist only when showTrackInfo received real stream info.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description exists, since
                        // that is the section that can make the text scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied into a final local for the posted runnables below.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams get a server status lookup unless the URI equals lastBadHtml, in
                // which case the empty info object is shown at once; both paths return here.
                if (item.type.isLiveStream()) {
                    // Also true for a null lastBadHtml with a non-null URI, which is the case
                    // after a fresh start.
                    if (hasChangedHtml(item.uri)) {
                        gettingTrackInfo = item;
                        // Start the stream metadata process
                        StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1628591633_1eef782af1_DownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The empty instance makes showTrackInfo show only title and description.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }
                gettingTrackInfo = item;
                // Start the metadata process
                TrackInfoCallback callbacks = new Shoutcastradio_1628591633_1eef782af1_TrackInfoCallback(this, item);
                // Other items: assets are read locally, everything else through a remote lookup;
                // both report to the callback object built for this item.
                if (item.isAsset()) {
                    // Extract info from asset file metadata
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    trackInfoTask = task;
                    try {
                        String assetName = item.uri;
                        // playlist may still be null while a restored dialog restarts the lookup.
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        // Asset path is folder/name when a folder is set. Example: folder "audio"
                        // and name "a.mp3" give "audio/a.mp3"; a null or empty folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        // Start the metadata process for the asset
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // An unreadable asset still shows a dialog, with only title and
                        // description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        // Tell the user that there is no info available
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Ensure progress dialog is not shown
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // Fill with framework/dialog fields
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Extract info from a remote file
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbacks);
                // Kept so a cancel of the progress dialog can stop the remote lookup.
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No item to look up: the progress dialog is removed in a posted runnable that runs
            // after the current showDialog call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ensure progress dialog is not shown
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Builds the two managed dialogs once per activity instance; later shows reuse them and rely
     * on onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            // Indeterminate progress shown while a lookup runs.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog p = new ProgressDialog(this);
                d = p;
                String msg = getString(R.string.getting_track_info);
                p.setMessage(msg);
                p.setIndeterminate(true);
                // Cancel stops the task with interruption, drops the references and removes the
                // dialog, so the next request builds it again; with no task the dialog just
                // closes.
                p.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Remove the track info flag
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Remove the track info flag
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Binds both services once, registers the three receivers once and refreshes the controls. The
     * null fields and flags make repeated starts without a stop do nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read from preferences on each start; the playback intents in this class still send
        // PLAYER_TYPE_STREAM.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service to receive callbacks during playback
        if (!serviceBound && !bindingPending) {
            // Marked before bindService so playTrack does not bind again before the connection
            // arrives.
            bindingPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and the stream player type.
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null,
                    Shoutcastradio_1628591633_1eef782af1.this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bindService result is stored, so cacheBound means "bind requested", and onStop
            // unbinds whenever it is true.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager only when their field is null,
        // and onStop sets them back to null after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Found again here because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // The service may not be bound yet; onServiceConnected runs this again once it is.
        updateNowPlaying();
    }

    /**
     * Brings the title, time, controls and progress loop up to date. It does nothing unless the
     * service is bound and holds this playlist.
     */
    private void updateNowPlaying() {
        // Update the appearance of play buttons, etc. upon return
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is only written while the view is unknown, which is after onStop,
                    // on first use, or after playTrack cleared it; other updates come through the
                    // NOW_PLAYING_TEXT broadcast.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // -1 from the service shows as "0:00".
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Service is already playing, so start the runnable
                        if (currentTimeView != null) {
                            // This starts the 1000 ms progress loop for playback already under way
                            // when the screen returns. A copy already posted is removed first.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    // Loaded playlist with no current track: time shows "0:00".
                    setCurrentTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Sets the manager's current playlist, then sends the SAVE action with this screen's file
     * name.
     */
    private void savePlaylist() {
        // Save this playlist to a file
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1628591633_1eef782af1_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628591633_1eef782af1_playlist.json");
        // Set before startService so the manager sees this instance when the intent arrives.
        Shoutcastradio_1628591633_1eef782af1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveShuffleMode(Playlist.ShuffleMode mode) {
        SharedPreferences p = getAudioPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once; the
                // same holds for REPEAT_MODE below.
                e.commit();
            }
        }
    }

    private void saveRepeatMode(Playlist.RepeatMode mode) {
        SharedPreferences p = getAudioPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds both services,
     * unregisters the receivers, stops the progress loop and blink, and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Not saved while the manager is already saving or expanding, since that job writes the
        // file itself.
        if (playlistExpandable && !Shoutcastradio_1628591633_1eef782af1_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the cache service is unbound; onPostExecute then skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // audioCacheService is cleared here because onServiceDisconnected is not called for a
        // normal unbind.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // A bind still in progress is also unbound, which cancels the pending connection.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // Receivers are unregistered and their fields nulled so the next onStart registers fresh
        // ones.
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
        // Stops the progress loop posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();
        // Free references that can leak
        trackTitleView = null;
        // Cleared so the next onStart or a Stopped broadcast looks it up again.
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup, clears the pending item and stops the blink before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Only the reference is dropped; onStop has already unbound.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Start playback of the clicked track
        if (position < 0) {
            // Negative positions, such as a row no longer in the adapter, are ignored.
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628591633_1eef782af1");
    }

    /**
     * Builds a row's menu. The item id is the row index and the group is the action, which
     * onContextItemSelected reads back; entries appear only for a valid row, and the info entry
     * only when the row has an item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int currentPosition) {
        if (playlist != null && playlist.isValidIndex(currentPosition)) {
            AudioItem item = playlist.getItem(currentPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, currentPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as setRingtone does.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, currentPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, currentPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, currentPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_AUDIO_SHARE, currentPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action by group; the item id carries the row index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // -1 is not a row index, so such items go to super.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        switch (group) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // Setting the item before showDialog lets onPrepareDialog start the
                        // lookup.
                        gettingTrackInfo = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings access comes first, then storage permission, then
                    // setRingtone; each step continues from the previous one's result.
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(GROUP_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(GROUP_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(GROUP_ALARM, position);
                    }
                }
                break;
            case GROUP_AUDIO_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    String message = "";
                    Playlist p = playlist;
                    if (p != null) {
                        AudioItem item = p.getItem(position);
                        if (item != null) {
                            message = describeItem(item);
                            // Empty descriptions fall back to the station name, so a valid row
                            // always shares something.
                            if (message.length() == 0) {
                                String brandName = StationNames.getName(this, radioIconId);
                                message = getString(R.string.listening_to, brandName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Shoutcastradio_1628591633_1eef782af1.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1628591633_1eef782af1.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case GROUP_TRACK_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The play PendingIntent uses its own request code from
                        // RequestCodes.next(), separate from the load intent's code below.
                        int requestCode = RequestCodes.next();
                        Playlist p = this.playlist;
                        String title = item.title;
                        final Intent intent = new Intent(
                                "com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, Shoutcastradio_1628591633_1eef782af1.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                position);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                                PLAYER_TYPE_STREAM);
                        if (p != null) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1628591633_1eef782af1_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Shoutcastradio_1628591633_1eef782af1_PlaylistManager.createLoadIntent(
                                        Shoutcastradio_1628591633_1eef782af1.this,
                                        "Shoutcastradio_1628591633_1eef782af1_playlist.json");
                        // The service can reload this playlist through the load PendingIntent.
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). PendingIntents whose intents differ only in
                        // extras match an existing one when the request code is also equal. With
                        // flag 0 the earlier extras would then be kept.
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Shoutcastradio_1628591633_1eef782af1.this,
                                        RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(
                                Shoutcastradio_1628591633_1eef782af1.this, requestCode, intent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the play
                            // PendingIntent to the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false,
                                        true, pendingPlayIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                i.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628591633_1eef782af1");
                        } else {
                            // Inform user of fatal error
                            Toast.makeText(Shoutcastradio_1628591633_1eef782af1.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case GROUP_TRACK_PREDOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Queues a download without playback, directly or through a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            i.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }
            case GROUP_TRACK_STOP_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Play and resume both start the row through playTrack and log a Play event.
            case GROUP_TRACK_PLAY:
            case GROUP_TRACK_RESUME: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628591633_1eef782af1");
                break;
            }
            case GROUP_TRACK_PAUSE: {
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current index.
                    boolean isItemPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position);
                    if (isItemPlaying) {
                        this.audioService.playerType = PLAYER_TYPE_STREAM;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, Shoutcastradio_1628591633_1eef782af1.this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_TRACK_STOP: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isItemPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position);
                    if (isItemPlaying) {
                        this.audioService.playerType = PLAYER_TYPE_STREAM;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(),
                                null, Shoutcastradio_1628591633_1eef782af1.this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_TRACK_QUEUE: {
                boolean somethingHandled = false;
                if (this.audioService != null && this.playlist != null) {
                    boolean isItemPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position);
                    // Playing row: playback stops, then its saved progress is set to 0; any other
                    // row only has its progress reset, which needs the cache service.
                    if (isItemPlaying) {
                        this.audioService.playerType = PLAYER_TYPE_STREAM;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        somethingHandled = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            somethingHandled = true;
                        }
                    }
                    // The list is redrawn only when something was changed.
                    if (somethingHandled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_TRACK_DELETE: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when it is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(item.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }
            default:
                // Pass unhandled items to super
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true; unknown groups returned super's answer above.
        return true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The result comes back as PLAYLIST_EXPANDED, or as an ERROR broadcast whose
     * ERROR_EXPANDING status stops the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1628591633_1eef782af1.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1628591633_1eef782af1_PlaylistManager.class);
        // The empty playlist set as the manager's current one carries the same name, source, modes
        // and owner as the one onCreate builds.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Shoutcastradio_1628591633_1eef782af1.this);
        builder.name = "Shoutcastradio_1628591633_1eef782af1/radio_playlist_36";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1628591633_1eef782af1_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids rather than arrays and reads files, titles,
        // descriptions and types itself.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1628591633_1eef782af1_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1628591633_1eef782af1_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1628591633_1eef782af1_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1628591633_1eef782af1_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628591633_1eef782af1_playlist.json");
        // Set to save after expanding
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The service intent is built on the application context, so the request does not refer to
        // this activity.
        startService(intent);
        // Started here; before the menu exists it is parked until onCreateOptionsMenu.
        startRefreshAnimation();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Settings.System.canWrite exists from Android M on; earlier versions grant the write at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;
        // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE means no phone
        // radio.
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or missing storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String ms = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(ms);
    }

    // Context menu groups; the first three are also the permission request codes
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_AUDIO_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_TRACK_DOWNLOAD = 11;
    private static final int GROUP_TRACK_PREDOWNLOAD = 12;
    private static final int GROUP_TRACK_STOP_DOWNLOAD = 13;
    private static final int GROUP_TRACK_PLAY = 14;
    private static final int GROUP_TRACK_RESUME = 15;
    private static final int GROUP_TRACK_PAUSE = 16;
    private static final int GROUP_TRACK_STOP = 17;
    private static final int GROUP_TRACK_QUEUE = 18;
    private static final int GROUP_TRACK_DELETE = 19;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int GRANT_WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Player type sent with play intents and assigned to the service's playerType field.
     */
    private static final int PLAYER_TYPE_STREAM = 3;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them, so the two must differ.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
}
