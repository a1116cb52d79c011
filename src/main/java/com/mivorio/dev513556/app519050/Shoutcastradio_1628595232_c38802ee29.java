/*
 * Runs a radio playlist screen: tracks come from resource arrays, built directly or loaded and
 * expanded by the PlaylistManager service, and are shown in a RecyclerView whose row taps and
 * control buttons become intents to a bound AudioService. onStart binds the audio and cache
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them; audioService and cacheService can be null whenever the services are not
 * connected. AudioServiceReceiver carries playback state back to the title, time and seek bar.
 * Context-menu actions set ringtone-type sounds after permission checks, manage cached downloads,
 * share text, or open a track-info dialog filled by background lookups.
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

/**
 * Acts as its own click listener for the play, pause and stop buttons and as both row listeners of
 * the PlaylistAdapter it creates. The playlist field may be swapped for the service's copy, a
 * loaded copy or an expanded copy in any of several callbacks, so a reference taken earlier may no
 * longer be the list the adapter shows.
 */
public class Shoutcastradio_1628595232_c38802ee29 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached, using the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Colour applied to the play, pause and stop icons and to the title and time text.
     * applyToolbarColor replaces it, either with the colour it is given or with the toolbar
     * theme's text colour.
     */
    private int accentColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and put back in onCreate,
     * and the stop handling compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Identifiers for the managed dialogs: showDialog and removeDialog take them, and
     * onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so after onCreate it stays null until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected; onStop
     * only unbinds the cache connection while it is true, and onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass started by the cache connection; onStop cancels it and drops the reference.
     */
    private Shoutcastradio_1628595232_c38802ee29.PrepareCacheTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated anew each time onCreateDialog builds that
     * dialog. onPrepareDialog fills it, and onSaveInstanceState reads the scroll position of its
     * scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is captured while saving state, applied
     * after the dialog lays out, and reset to 0 whenever a new item's info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. setTrackInfo fills them, onPrepareDialog hides each
     * row whose text is null or empty, and all of them travel through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; it is non-null while the progress dialog is up. It is
     * saved as a parcelable so a recreated activity can run the lookup again.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running lookup task. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption and clear the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that live-stream lookups skip: isNewBadHtml is false for it, so onPrepareDialog shows
     * empty stream info instead of querying again. It is kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that PlaylistManager loads or
     * expands; it decides whether onStop saves the playlist file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once both the playlist and the service are ready; onServiceConnected
     * and refreshPlaylistAdapter consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu; null until onCreateOptionsMenu finds it, and null
     * again when that method removes the action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it. The flag is also kept in the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh action; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoHolder cacheStatusTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds the value returned by StationNames.getDefaultIndex, assigned in onCreate while it is
     * still -1, and passed to StationNames.getName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Permission flow in progress: the request code (1 ringtone, 2 notification, 3 alarm, as the
     * context menu groups use them) and the row index. Both go back to -1 once the flow ends,
     * whether granted, refused or cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindPending
     * covers the gap after bindService and after a disconnect, when the binding still exists;
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Whether the context menu offers ringtone, notification and alarm actions;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share action on rows, while shareInMenu decides whether the options
     * menu keeps its share item.
     */
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Next visibility the blink timer gives the time text; it flips on each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction with no looper argument, so its posts run on the looper of the
     * thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play as soon as the playlist and service are both ready, taken from the
     * "AutoPlayTrack" intent extra on a fresh start; -1 means none. It takes priority over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM; // Default to stream mode
    /**
     * Single Toast created on first use and reused, so each new message replaces the text of the
     * one on screen.
     */
    private Toast toast = null;
    /**
     * Accent colour derived from accentColor through the toolbar theme in applyToolbarColor; it
     * equals accentColor when the theme attribute is missing.
     */
    private int blendedColor = -536870913;
    /**
     * Controls background colour last received in onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    /**
     * Merges the activity's playlist with the service's once the binder arrives, then runs any
     * pending auto-play. updateNowPlaying is called before the merge, so it only updates views if
     * the service already holds a playlist that isSamePlaylist accepts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            bindPending = false;
            updateNowPlaying();

            // A paused playback of this playlist is shown by blinking the time text.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service without tracks receives this list without auto-play; a
                // service already running the same playlist keeps it, and the activity adopts the
                // service's object and puts it in the adapter so current row and state stay in
                // step; any other playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The audio service isn't using this activity's playlist yet – let it know what to play
                    audioService.setPlaylist(playlist);
                    // The same player type value, 3, is given to the service every time this
                    // activity hands it a playlist or sends it a play request.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service was running before we bound to it.
                    // Replace playlist with the one in the service.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Both requests are cleared after use so a later reconnection does not restart
                // playback. Example: launched with AutoPlayTrack 2, the first connection plays row
                // 2 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    // Auto-play requested
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding made in onStart is still registered after a disconnect, so bindPending
            // stays true and onStart does not call bindService a second time.
            serviceBound = false;
            bindPending = true;
        }
    };

    /**
     * Once the cache service connects, the active cache is switched to "audio_cache.dat", this
     * activity's own cache file is merged in, and only after both calls return is PrepareCacheTask
     * started, so its pass runs against the state they leave.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Shoutcastradio_1628595232_c38802ee29_cache.dat");
            cacheTask = new PrepareCacheTask();
            // The task reads playlist, cacheService and audioService straight from the activity,
            // so this reference must be set before execute.
            cacheTask.activity = Shoutcastradio_1628595232_c38802ee29.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheStatusTask = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text, so a paused track shows a blinking time;
     * stopTimeBlink stops the timer and leaves the text visible. The flag starts false, so the
     * first tick hides the text and the second shows it again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Hands AudioSeekListener the service only while it plays this activity's playlist;
            // with another playlist in the service it gets null.
            return isPlayingPlaylist() ? audioService : null;
        }
    };
    /**
     * Polls the service position once a second while it plays and reposts itself; once playback is
     * paused or stopped it stops reposting, and updateNowPlaying starts it again. It posts through
     * the seek bar when there is one and otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentIndex = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the time then reads
                    // 0:00.
                    if (currentIndex != -1) {
                        seekBar.setProgress(currentIndex);
                        setTimeText(TimeFormatter.format(currentIndex));
                    } else {
                        // Handle missing position info
                        seekBar.setProgress(currentIndex);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentIndex = audioService.getPosition();
                    if (currentIndex != -1) {
                        setTimeText(TimeFormatter.format(currentIndex));
                    } else {
                        // Handle missing position info
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Builds the "listening to" share text for a track
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Album alone gives
        // "Song (B)". A null item or an item with no title and no URI gives an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist, album and year are joined with ", " in that order, each one dropped when
                // empty; year alone gives "Song (1999)", and a title with none of the three stays
                // just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items get their URI after a space, as in "Song (A, 1999) " followed by
                // the URI; local items give the title part alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URI alone becomes the text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string resource; an empty one is
        // returned as is, and both share paths then fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Starts or resumes a ringtone-type action that needs WRITE_EXTERNAL_STORAGE. With the
     * permission granted it maps request code 1, 2 or 3 to ringtone type 1, 2 or 4, calls
     * setAsMedia and clears the pending pair; otherwise it asks for the permission, first through
     * a rationale dialog when the platform says one should be shown.
     */
    private void handleStoragePermission(int requestCode, int index) {
        // Stored before any prompt because the dialog's button handler and
        // onRequestPermissionsResult read them later.
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // The positive button requests the permission with the stored
                                    // code; the negative button shares this listener and lands in
                                    // default, ending the flow.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1628595232_c38802ee29.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                // Both returns leave the pending pair set, since the outcome arrives later in
                // onRequestPermissionsResult or in the dialog handlers.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: the alarm menu group sends code 3, which becomes type 4, and
        // getRingtoneTypeName(4) yields the alarm_sound string.
        switch (requestCode) {
            case 1:
                setAsMedia(index, 1);
                break;
            case 2:
                setAsMedia(index, 2);
                break;
            case 3:
                setAsMedia(index, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Starts the playlist manager's LOAD action for this activity's playlist JSON file with a
     * maximum age in milliseconds. The call returns nothing; PlaylistManagerReceiver reacts to the
     * LOADED and NOT_LOADED broadcasts registered in onStart, and NOT_LOADED leads to expanding
     * the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1628595232_c38802ee29_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628595232_c38802ee29_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Drops the reference to the lookup task without cancelling it.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        pendingTrackInfo = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then, through the handler, removes the progress dialog,
     * fills the dialog fields via setTrackInfo and shows the track-info dialog scrolled to the
     * top. item must be non-null, since the posted code reads its uri and setTrackInfo reads its
     * title.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and, when bound, on the service's playlist,
     * which may be the same object. The mode is stored under PLAYLIST_MODE, which getPlaylistMode
     * reads before anything else, so the stored value decides the next toggle. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern as setShuffleMode, except that the service gets the mode through setRepeatMode.
     * The stored REPEAT_MODE is what PlaylistManagerReceiver applies to every loaded or expanded
     * playlist, defaulting to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Fills the track info dialog fields, including the Shoutcast server details if there are any
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // With stream info, the title gets the current song after a blank line: item "Radio" with
        // song "Tune" gives "Radio", an empty line, then "Tune". An empty song title leaves the
        // item title alone.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            // Five lines joined by the system line separator: online or offline by whether status
            // is non-zero, current and unique listeners, peak, maximum, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always set empty here, so onPrepareDialog hides those rows
        // and only title, stream statistics and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when playing is true and the
     * service holds this activity's playlist, play otherwise. Each button is looked up on first
     * need and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a cache service, a non-empty path, and a file present at the path the service
     * maps it to.
     */
    private boolean isCachedFile(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * A null URI counts as not new, so onPrepareDialog shows empty stream info for it; any other
     * URI that differs from lastBadHtml counts as new and gets queried.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair, explains the need, and on OK opens the system write-settings screen
     * for this package with request code 50; onActivityResult picks up that code and continues to
     * the storage permission step. Negative or cancel ends the flow.
     */
    private void handleWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void applyServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service the new list is handed over as is. Otherwise, if the
        // service's list matches the activity's playlist field, which the receivers have already
        // set to the new list, only the playback state is copied; if not, the service's list must
        // pass isSamePlaylist against the new list or the method returns without touching the
        // service.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when the service list's item there is the service's
                    // current item; otherwise the current item is searched in the new list by
                    // item, then by URI. Example: the old index is -1 and the playing item sits at
                    // 5 in the new list, so the new index is 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list does not accept as valid leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the old one
                // in the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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

    // -1 uses the color of the toolbar theme
    private void applyToolbarColor(int color) {
        // With -1 and a toolbar theme, the theme's text colour becomes the accent; with -1 and no
        // theme attribute, accentColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // blendedColor is derived from the accent through the toolbar theme when one is set, and
        // otherwise equals the accent.
        blendedColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            blendedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        // SRC_IN keeps each icon's shape and alpha but fills it with the accent colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, an item that is not a
     * live stream and, for type 1, a device with telephony; the first failure shows a long toast
     * and returns. Success starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setAsMedia(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Type 1, the ringtone, is refused when hasTelephony is false.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and reuses it afterwards.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the row current, then, when the adapter has an item there and the service is known,
     * hands the playlist to the service without auto-play and sends a play intent carrying the
     * index. Clearing titleView makes the next updateNowPlaying read the title from the service
     * again. Without a binding, the same play intent is also used to bind, and the connection
     * callback refreshes the views.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Records the text in statusText before showing it, so it survives recreation and can be
     * compared with no_track by the stop handling.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException, so request code 3
     * must be mapped to 4 before it reaches here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Lowercases the activity type and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. A descriptor with this activity's playlist name, stored shuffle mode and
     * owner class is placed through setCurrentPlaylist before the service starts; its repeat mode
     * OFF is replaced by the stored REPEAT_MODE when EXPANDED is handled. The spinner started here
     * is stopped by the EXPANDED and ERROR_EXPANDING handlers and by onStop.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1628595232_c38802ee29_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628595232_c38802ee29/radio_playlist_46";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1628595232_c38802ee29_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1628595232_c38802ee29_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1628595232_c38802ee29_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1628595232_c38802ee29_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1628595232_c38802ee29_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628595232_c38802ee29_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, passing the activity as context and as both row listeners,
     * or gives the current playlist to the existing adapter, then scrolls to the saved position.
     * With both a playlist and a service it also carries out any auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1628595232_c38802ee29));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isCurrentPlaylist): play starts when the
                // service is stopped, or paused on another playlist. Paused on this playlist,
                // nothing plays, but the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file with a fixed name holding the PLAYLIST_MODE and REPEAT_MODE keys written by
     * setShuffleMode and setRepeatMode; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", 0);
    }

    /**
     * The stored PLAYLIST_MODE wins; without it the playlist's mode, then the service's, then
     * SEQUENTIAL is used. A stored name that is no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Activity.getPreferences gives a private file for this activity class; with no saved
     * "listIndex" the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * reports -1, together with the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Forces the time text visible, since the timer may stop during a hidden phase.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a known service and a playlist whose isSamePlaylist accepts the service's
     * list; most screen updates and the receiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level 23 (M) there is no per-app WRITE_SETTINGS grant to check, so this is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or removed storage fails
     * the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Starts the refresh animation now, or once the menu item exists
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        // refreshSpinning true means the start is deferred; onCreateOptionsMenu calls again once
        // it has found the refresh item, and the flag is kept in the saved state.
        refreshSpinning = startWhenReady;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Refreshes title, time, progress loop and buttons, but only while the service plays this
     * playlist. The title is read from the service only when titleView is null, as after playTrack
     * and onStop; the progress callback is removed before posting so a repeated call does not
     * queue a second copy on the time view.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is placed through the static setCurrentPlaylist right before the SAVE
     * action starts for the same file name that loading uses.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1628595232_c38802ee29_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628595232_c38802ee29_playlist.json");
        Shoutcastradio_1628595232_c38802ee29_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row is
     * played and logged as a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628595232_c38802ee29");
    }

    /**
     * The group id carries the action code that onContextItemSelected switches on, and the item id
     * carries the row position. Track info (6) appears only for rows with an item; ringtone (1)
     * also needs telephony; ringtone, notification (2), alarm (3) and share (4) each need their
     * flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628595232_c38802ee29_activity_title);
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
     * Class names of possible parent screens, read from a string array resource.
     */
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by handleWriteSettingsPermission. If the
     * grant now holds and a request is pending, the storage step runs next; if not, the pending
     * pair is dropped. Every code still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Go ahead and try operation again
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Default handling
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current row, or row 0 without a
     * playlist; pause and stop send the matching service action. Previous and next go through the
     * service only while it plays this playlist, and otherwise just move the local current row and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628595232_c38802ee29");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter rVAdapter = recyclerView.getAdapter();
                    if (rVAdapter != null) {
                        rVAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rVAdapter = recyclerView.getAdapter();
                    if (rVAdapter != null) {
                        rVAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Shuffle toggles from the stored mode, so SEQUENTIAL becomes SHUFFLE and any other
            // mode becomes SEQUENTIAL.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist or with
            // a null mode it starts from OFF, so the first tap gives ONE_TRACK.
            case R.id.indicator_repeat:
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

    /**
     * The item id is the row index, and -1 goes straight to the superclass. Each group is one
     * action, and true is returned for every group handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent intent;
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need WRITE_SETTINGS where the platform
            // requires it, then storage permission; each flow ends in setAsMedia with the row
            // index.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        handleWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        handleWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        handleWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Share builds the text from the row's item, falls back to the station name when that
            // text is empty, and starts a plain-text ACTION_SEND.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(index);
                        if (entry != null) {
                            String text = buildNowPlayingText(entry);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the row through the cache service and asks for playback afterwards: a
            // PendingIntent for the play action carries the row index, playlist id, manager
            // prefix, title and a second PendingIntent that loads the playlist file. Each
            // PendingIntent gets its own request code from RequestCodes.next, so the system keeps
            // them apart.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int mAudioRequestCode = RequestCodes.next();
                        Playlist savedPlaylist = playlist;
                        // This play intent names AudioService and its action directly rather than
                        // asking the bound service for them.
                        intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (savedPlaylist != null) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", savedPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1628595232_c38802ee29_PlaylistManager.getActionPrefix());
                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Shoutcastradio_1628595232_c38802ee29_PlaylistManager.createLoadIntent(
                                this, "Shoutcastradio_1628595232_c38802ee29_playlist.json");
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, mAudioRequestCode, intent, 0);
                        if (service != null) {
                            // With the cache service bound the download call is direct; otherwise
                            // the same request goes out as a DOWNLOAD intent with the autoplay
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, service);
                            } else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628595232_c38802ee29");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without playing, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false; live streams and items that are not downloadable are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling works only while the cache service is bound; there is no intent route
            // here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628595232_c38802ee29");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows do nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentIndex = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    if (isCurrentIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentIndex = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    if (isCurrentIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the stored progress of the row to 0. For the current track playback also
            // stops first; for other rows the bound cache service is needed. The list is redrawn
            // only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentIndex = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    boolean refresh = false;
                    if (isCurrentIndex) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter rVAdapter = recyclerView.getAdapter();
                        if (rVAdapter != null) {
                            rVAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // The item is recorded and the progress dialog shown; onPrepareDialog for that dialog
            // starts the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfo = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up controls and list, restores saved dialog and title state, then gets the playlist. If
     * the playlist manager is idle, an expandable playlist is loaded from its file, otherwise one
     * is built straight from the resource arrays; if the manager is busy, the activity waits for
     * its broadcasts and only restores the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isRestoredState = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1628595232_c38802ee29_activity_title);

        // The stub is replaced by the radio controls layout before any control is looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // These keys must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                isRestoredState = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load or expansion already under way is not started again.
        if (!Shoutcastradio_1628595232_c38802ee29_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628595232_c38802ee29_track_types, R.array.Shoutcastradio_1628595232_c38802ee29_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Begin loading playlist
                long maxAge = showingTrackInfo || isRestoredState ? 0L : DateUtils.DAY_IN_MILLIS;
                // While the track info dialog or a pending info lookup is being restored, the load
                // asks for a max age of 0. Otherwise it asks for one day.
                loadPlaylist(maxAge);
            } else {
                // Build new local playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628595232_c38802ee29/radio_playlist_46";
                builder = builder.addTracks(this,
                        R.array.Shoutcastradio_1628595232_c38802ee29_track_files,
                        R.array.Shoutcastradio_1628595232_c38802ee29_track_titles,
                        R.array.Shoutcastradio_1628595232_c38802ee29_track_descriptions,
                        R.array.Shoutcastradio_1628595232_c38802ee29_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // A built playlist goes to the adapter at once; if the service is not bound yet,
                // auto-play waits for onServiceConnected.
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh action is kept only for an
            // expandable playlist; after recreation the restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628595232_c38802ee29_track_types, R.array.Shoutcastradio_1628595232_c38802ee29_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1628595232_c38802ee29_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tints the controls with the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info dialog gets a freshly inflated view each time
     * it is created, and both its OK button and cancelling clear showingTrackInfo. The progress
     * dialog is indeterminate; cancelling it interrupts the lookup task and removes the dialog so
     * the next showDialog creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Custom view defined in xml
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            // Try to stop the task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            // Hide the dialog
                            removeDialog(DIALOG_PROGRESS);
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
     * The share item is shown as an always-visible action with the share icon, or removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner deferred by
     * startRefreshSpinner starts now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running lookup and forgets the pending item before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;

        // May have been unbound in onStop(), just making sure
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave itemHandled false, so the superclass also sees them; repeat items count
     * as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, so the refreshPlaylistAdapter call that
                // follows EXPANDED scrolls back to the same row.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628595232_c38802ee29");
                itemHandled = true;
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
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            }
            // Text comes from the service's now-playing text when it has a current track, ignoring
            // the no_track text, with the URI of a remote item appended; otherwise from the
            // playlist's current item; and last from the station name. Example: now-playing "Tune"
            // on a remote item gives the listening_to text for "Tune", a space, then the URI.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                itemHandled = true;
                break;
            }
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so a later adapter refresh scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For track info it copies the stored texts into
     * the view; for the progress dialog it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView item = null;
        View view = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                item = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (item != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    item.setText(title);
                }

                // Artist, album, year, stream statistics and description follow one pattern: a
                // null or empty text hides the heading, the divider line and the text; otherwise
                // all three show with the text set.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                item = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoArtist);
                        item.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                item = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoAlbum);
                        item.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                item = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoYear);
                        item.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                item = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoShoutcast);
                        item.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                item = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoDescription);
                        item.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the dialog has laid
                        // out its text; only the description branch restores it.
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
                }

                break;
            }
            case DIALOG_PROGRESS: {
                // Live streams query stream info with a StreamInfoTask unless their URI equals
                // lastBadHtml, which shows empty info at once. Assets read their metadata from a
                // file descriptor, and any other item uses a remote lookup. Each task gets a
                // listener built from this activity and the item.
                final AudioItem currentItem = pendingTrackInfo;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        // Only query the stream if its URI didn't give bad html before
                        String key = currentItem.uri;
                        if (isNewBadHtml(key)) {
                            // Set current item
                            pendingTrackInfo = currentItem;

                            StreamInfoTask.DownloadListener infoListener = new Shoutcastradio_1628595232_c38802ee29_DownloadListener(this, currentItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{key});
                        } else {
                            StreamInfo newInfo = StreamInfo.empty();
                            showTrackInfo(currentItem, newInfo);
                        }
                    } else {
                        // Set current item
                        pendingTrackInfo = currentItem;

                        TrackInfoCallback infoListener = new Shoutcastradio_1628595232_c38802ee29_TrackInfoCallback(this, currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            AssetFileDescriptor afd = null;
                            try {
                                String uri = currentItem.uri;
                                // The playlist's folder, or the default folder without a playlist,
                                // prefixes the asset path: folder "audio" and URI "a.mp3" open
                                // "audio/a.mp3"; a null or empty folder leaves the URI as it is.
                                String folderName = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folderName != null && !"".equals(folderName)) {
                                    uri = folderName + "/" + uri;
                                }
                                afd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Shoutcastradio_1628595232_c38802ee29_ShowTrackInfoTask(this, currentItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(infoListener);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // Without a pending item an error toast is posted instead.
                    if (handler != null) {
                        handler.post(new Shoutcastradio_1628595232_c38802ee29_ErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to types 1, 2 and 4, as in handleStoragePermission, and only the first
     * grant result is checked. The pending pair is cleared for every code, including those handed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists are refreshed: a status of EXPANDED expands again, SAVED reloads
     * the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628595232_c38802ee29_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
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
     * Marks that an instance is being retained across the configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is taken only while the
     * track-info dialog is showing; otherwise none is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent only when it is neither bound nor pending, binds
     * the cache service, and registers the three local receivers once each; the null checks keep
     * repeated starts from registering twice. updateNowPlaying runs last.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save an expandable playlist unless the playlist manager is already busy with it
        if (playlistExpandable && !Shoutcastradio_1628595232_c38802ee29_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Quit caching task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service and unregister the receivers
        if (serviceBound || bindPending) {
            // bindPending counts too, since a binding requested in onStart must be released even
            // if it never connected.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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
        stopTimeBlink();
        // titleView and seekBar are dropped so the next start looks them up again, and a null
        // titleView makes updateNowPlaying reload the title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 leaves the controls background unchanged. textColor goes through applyToolbarColor(),
        // where -1 means the theme colour.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates
     * buttons, blink, title and time and redraws the rows; POSITION_CHANGED moves the seek bar and
     * time; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (!isPlayingPlaylist) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String st = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                // A null state string makes valueOf throw NullPointerException and an unknown one
                // IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(st)) {
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Preparing already shows pause and a zeroed time, before any position is
                    // known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    // On stop the title is blanked unless it already reads no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter rVAdapter = recyclerView.getAdapter();
                if (rVAdapter != null) {
                    rVAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the extra moves to position 0.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, if the service is stopped and the title
                // does not read no_track, the title is blanked: stopped with title "Song" and new
                // text "Tune" leaves an empty title.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with what the
     * service is playing, returning true when any record changed so onPostExecute can redraw the
     * list. It reads the activity's fields from the worker thread and stops early once cancelled.
     */
    final class PrepareCacheTask extends AsyncTask {
        Shoutcastradio_1628595232_c38802ee29 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanged = false;

            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cache = activity.cacheService;
            if (currentPlaylist != null && cache != null) {
                // Queued downloads below are resumed only when NetworkState.isConnected() returns
                // true.
                boolean isMetered = NetworkState.isConnected();

                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? service.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = currentPlaylist.size();

                    for (int idx = 0; idx < playlistSize && !isCancelled(); idx++) {
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item == null) {
                            // Invalid playlist item
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            CacheItem.CacheState cacheState;
                            if (cacheItem.cached) {
                                // Set cached flag false if cached file is missing
                                if (!activity.isCachedFile(cache, cacheItem.fileName)) {
                                    // A cached flag is kept only with the file present. Otherwise
                                    // it is cleared.
                                    cache.setCached(uri, false);
                                    hasChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Set NONE cache state if cached file is missing
                                if (!activity.isCachedFile(cache, cacheItem.fileName)) {
                                    // A DOWNLOADED record falls back to NONE when its file is
                                    // gone. Otherwise it is marked cached.
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                } else {
                                    cache.setCached(uri, true);
                                }
                                hasChanged = true;
                            }
                            cacheState = cacheItem.state;
                            // A QUEUED record is queued for download again when connected and the
                            // item can be downloaded; otherwise a PLAYING or STREAMING record that
                            // is not the service's current item of this playlist is set to
                            // STOPPED.
                            if (isMetered
                                    && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                cache.setState(uri, CacheItem.CacheState.STOPPED);
                                hasChanged = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while it plays,
                        // PAUSED while paused, and is left as is when stopped.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cache.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                hasChanged = true;
                            } else if (service.isPaused()) {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    int playlistSize = currentPlaylist.size();
                    for (int idx = 0; idx < playlistSize && !isCancelled(); idx++) {
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item == null) {
                            // Invalid playlist item
                            continue;
                        }
                        String uri = item.uri;
                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // Reset cached flag if cached file is missing
                                if (!activity.isCachedFile(cache, cacheItem.fileName)) {
                                    cache.setCached(uri, false);
                                    hasChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Reset to NONE cache state if cached file is missing
                                if (!activity.isCachedFile(cache, cacheItem.fileName)) {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                } else {
                                    cache.setCached(uri, true);
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            }
            return hasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped after cancellation or when nothing changed.
            boolean needsToRepaintAdapter = ((Boolean) result).booleanValue();
            if (!isCancelled() && needsToRepaintAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter rVAdapter = activity.recyclerView.getAdapter();
                if (rVAdapter != null) {
                    rVAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with the stored repeat and
     * shuffle modes, sync the service and refresh the adapter; LOADED also saves the file and
     * restores the pause blink, and EXPANDED stops the spinner. NOT_LOADED falls back to expanding
     * from resources, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace playlist adapter
                boolean isSameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // An unknown stored REPEAT_MODE name makes valueOf throw IllegalArgumentException;
                // a missing one gives OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Shoutcastradio_1628595232_c38802ee29_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The loaded list gets this activity's saved repeat and shuffle settings, so
                    // modes held by the stored list are overridden.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Bring service up to date
                    applyServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylistFile();
                    // When the service was on the old list or had none, it is given the new list
                    // here even if applyServicePlaylist returned without setting it.
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Shoutcastradio_1628595232_c38802ee29_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Bring service up to date
                    applyServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628595232_c38802ee29.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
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
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
