/*
 * Shows a radio playlist, plays it through a bound AudioService and displays Shoutcast stream
 * details for a chosen station. The playlist is either built straight from resource arrays in
 * onCreate or, when those arrays need expanding, requested from a PlaylistManager service through
 * LOAD, EXPAND and SAVE intents; results come back as local broadcasts, and the playlist itself is
 * passed through a static holder on the manager. onStart binds the audio and cache services and
 * registers three local receivers, and onStop undoes all of it, so audioService and
 * audioCacheService may be missing at many points and most methods check them first. Play, pause,
 * stop, previous and next go to the service as intents, while the screen follows the service's
 * broadcasts and a once-a-second position poll. Ringtone entries pass through write-settings and
 * storage-permission prompts, and two pending fields carry the request until a result callback
 * resumes or clears it.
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
 * The activity acts as click listener for its own control buttons and as item-click and
 * context-menu listener for the playlist rows; refreshPlaylistView hands this same instance to the
 * adapter for those roles.
 */
public class Shoutcastradio_1627142155_763fcc8680 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * The cache service is switched to the older file name and then merges this file in, each time
     * it binds.
     */
    private static final String FILENAME_CACHE = "Shoutcastradio_1627142155_763fcc8680_cache.dat";
    private static final String FILENAME_OLD_CACHE = "audio_cache.dat"; 
    /**
     * Passed as the FILENAME extra with every LOAD, EXPAND and SAVE request in this class, so all
     * three operate on the same stored playlist.
     */
    private static final String FILENAME_PLAYLIST = "Shoutcastradio_1627142155_763fcc8680_playlist.json";

    /**
     * Keys in the activity's private preferences from getPreferences, which is a different store
     * from getAppPreferences. saveListState writes all three keys; restoreListScroll reads only
     * the list position back.
     */
    protected static final String PREF_LIST_POSITION = "listIndex";
    protected static final String PREF_PLAYER_STATE = "playerState";
    protected static final String PREF_AUDIO_TRACK = "currentTrack";

    /**
     * 1440 × 60000 = 86,400,000 ms, a 24-hour maximum age for the stored playlist on a normal
     * start or a SAVED-status restart. The zero value makes onCreate ask for a reload regardless
     * of age when the activity comes back with a track info request or dialog in its saved state.
     */
    private static final long PLAYLIST_RELOAD_DELAY_NORMAL = 1440 * 60000;
    private static final long PLAYLIST_RELOAD_DELAY_AFTER_TRACK_INFO = 0;

    /**
     * IDs for the managed dialogs of showDialog. The progress dialog starts the info lookup in
     * onPrepareDialog, and the result dialog is filled from the trackInfo fields there.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each code is used three ways: as the storage-permission request code, as the value kept in
     * pendingRequestCode, and as the selector in setRingtoneWithPermission that picks the matching
     * RINGTONE_TYPE. The write-settings code is an activity result code for the system settings
     * screen.
     */
    private static final int REQUEST_RING_TONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ringtone types sent to SetRingtoneService. getRingtoneTypeName throws
     * IllegalArgumentException for any other value, so setRingtone is meant to receive only these
     * three.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Written into audioService.playerType and into PLAYER_TYPE extras whenever this activity
     * hands the service its playlist or a play request.
     */
    private static final int SHOUTCAST_PLAYER_TYPE = 3;
    
    /**
     * Context menu group IDs. The item ID of every entry is the track index, and
     * onContextItemSelected reads both back. onCreateContextMenu adds only the track info,
     * ringtone, notification, alarm and share groups, while onContextItemSelected also dispatches
     * the play, cache, pause, stop, reset and delete groups.
     */
    private static final int SUBMENU_RINGTONE = 1;
    private static final int SUBMENU_NOTIFICATION_SOUND = 2;
    private static final int SUBMENU_ALARM_SOUND = 3;
    private static final int SUBMENU_SHARE = 4;
    private static final int SUBMENU_TRACK_INFO = 6;
    private static final int SUBMENU_PLAY_LOCAL = 11;
    private static final int SUBMENU_CACHE_FILE = 12;
    private static final int SUBMENU_UNCACHE_FILE = 13;
    private static final int SUBMENU_PLAY_STREAM = 14;
    private static final int SUBMENU_PLAY = 15;
    private static final int SUBMENU_PAUSE = 16;
    private static final int SUBMENU_STOP = 17;
    private static final int SUBMENU_RESET = 18;
    private static final int SUBMENU_DELETE_CACHED_FILE = 19;

    /**
     * Keys used in onSaveInstanceState and read back in onCreate rather than in
     * onRestoreInstanceState. GETTING_TRACK_INFO holds the pending AudioItem as a parcelable; when
     * it is present after recreation, onCreate asks for the playlist without an age limit.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    
    /**
     * Station index. It is -1 until onCreate takes the default from StationNames, and it gives the
     * fallback share text when no track text can be formed.
     */
    int appId = -1;

    private static boolean fresh = true;
    
    /**
     * Static, so it is shared by all instances; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    
    /**
     * Hold a ringtone request across the permission prompts, and -1 in both means nothing is
     * pending. onActivityResult resumes the request only when both are set, and every prompt path
     * resets both on cancel or denial.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * True when the track arrays must be expanded by PlaylistManager. It decides whether onStop
     * saves the playlist and whether onRestart reloads it, and it survives recreation through the
     * saved bundle.
     */
    private boolean playlistExpandable;
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    @SuppressWarnings("unused")
    private boolean retainingInstance;
    
    /**
     * The refresh action item found in onCreateOptionsMenu. It is null before the menu exists or
     * when no refresh action is needed; in that case showRefreshAction only records the request.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    
    /**
     * Remembers a request to expand the refresh action made while refreshMenuItem was null, so
     * onCreateOptionsMenu can apply it later. It is also kept across recreation.
     */
    private boolean refreshActionPending;
    
    /**
     * Asks for track 0 to start once both the playlist and the service are ready.
     * refreshPlaylistView starts it only when the service is stopped or paused on another
     * playlist, while onServiceConnected starts it directly; both clear the flag afterwards.
     */
    private boolean startPlaybackOnLoad;  
    
    /**
     * The playlist shown in the list. It is replaced by the manager's loaded or expanded playlist,
     * and by the service's own instance when onServiceConnected finds the same playlist there,
     * after which the activity and the service share one object.
     */
    private Playlist playlist;

    private TrackInfoHolder playlistCallback;
    
    /**
     * Content view of the track info dialog. onCreateDialog inflates it once, onPrepareDialog
     * fills it on each show, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    
    /**
     * Vertical scroll offset of the dialog's scroll view. It is saved in the bundle and reapplied
     * after the description text is set.
     */
    int trackInfoScrollY;
    
    /**
     * Texts shown in the track info dialog. For each section, a null or empty value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle; 
    
    String trackInfoAlbum;
    
    String trackInfoArtist;
    
    String trackInfoYear;
    
    String trackInfoShoutcast;
    
    String trackInfoDescription;
    
    /**
     * True while the info dialog should be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * The track whose info is being fetched. It is saved in the bundle so that a recreated
     * activity can see that a lookup was under way.
     */
    AudioItem pendingAudioItem;
    
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and dropped when a result is shown.
     */
    TrackInfoTask infoTask;
    
    /**
     * A stream URI compared by differsFromLastBad: a live stream whose URI equals it gets empty
     * StreamInfo without a network lookup. It is volatile and kept in the saved state.
     */
    volatile String lastBad7Html;  
    
    /**
     * One Toast reused by showToast. Each new message replaces its text rather than creating
     * another toast.
     */
    private Toast toast = null;
    
    /**
     * Tint for the control icons and texts. applyToolbarColor overwrites it whenever a swatch or a
     * theme color is available.
     */
    private int textColor = -536870913;
    
    private int secondaryColor = -536870913;
    
    /**
     * Background color of the controls bar, taken from the action bar swatch.
     */
    private int accentColor;
    
    /**
     * The last text passed to setTrackTitleText. It is recorded even while no title view is found,
     * and saved so onCreate can put it back.
     */
    private String statusText;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Looked up lazily. It is set to null after a play request and in onStop; updateNowPlaying
     * writes the service's now-playing text only while this is null, so clearing it makes the next
     * update refresh the title.
     */
    private TextView trackTitleView;
    
    private TextView timeCurrentView;
    
    private SeekBar progressSeekBar;
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    private ImageButton stopButton;
    
    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    
    /**
     * Covers the time between bindService and the connection callback. It stops onStart and
     * playTrackAt from binding twice and lets onStop unbind even before the connection arrives.
     */
    private boolean bindingRequested = false;
    
    /**
     * Holds the return value of bindService, so onStop unbinds only when the bind was accepted.
     */
    private boolean cacheServiceBound;
    
    private SetRingtoneReceiver setRingtoneReceiver;
    
    private AudioServiceReceiver audioServiceReceiver;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. It is null before
     * the first bind completes, but it keeps its reference after onStop unbinds.
     */
    private AudioService audioService;
    
    private AudioCacheService audioCacheService;
    
    /**
     * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
     * them again before acting. The ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    
    private boolean notificationAllowed = false;
    
    private boolean alarmAllowed = false;
    
    private boolean shareAllowed = true;
    
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareInMenu = true;
    
    /**
     * Read before it is toggled on each blink tick, so the time view alternates between visible
     * and invisible from one tick to the next.
     */
    private boolean titleBlinkVisible = false;
    
    /**
     * Created on the thread that builds the activity. It moves dialog changes that follow info
     * lookups onto that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * Cancelled in onStop; onPostExecute skips redrawing when cancelled.
     */
    private CacheSyncTask cacheSyncTask;    
    
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch, or -1 for none.
     * onServiceConnected or refreshPlaylistView consumes it, whichever first finds both a service
     * and a playlist, and resets it to -1.
     */
    private int autoPlayTrack = -1;  
    
    /**
     * While playback is paused, each tick shows or hides timeCurrentView. stopBlinking stops the
     * timer and leaves the view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // The listener gets the service only while the service plays this activity's playlist, and
        // null otherwise.
        @Override
        AudioService getAudioService() {
            return isPlayingPlaylist() ? audioService : null;
        }
    };
    /**
     * Reschedules itself only while the service reports that it is playing, so the loop ends by
     * itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar, both the bar and the text are updated and the next run is
                // posted on the bar. Without one, only the text is updated and the next run is
                // posted on the time view.
                if (progressSeekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks PlaylistManager to load the stored playlist file if it is no older than maxAge
     * milliseconds. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.action.LOAD", 
                null, this, Shoutcastradio_1627142155_763fcc8680_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds the text inside listening_to. Example: title "Song", album "Best", year "2001" gives
     * "Song (Best, 2001)", with the URI appended after a space when the track is shareable. With
     * no title the URI alone is used. An empty text is returned as it is, not wrapped.
     */
    private String formatNowPlaying(AudioItem track) {
        // Starts empty, so a null track, or a track with no title and no URI, leads to an empty
        // return.
        String playing = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // The parts that are present are joined with ", " inside the parentheses. Example:
                // title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)"; a
                // title alone stays "Song".
                if (!hasAlbum && !hasArtist && !hasYear) {
                    playing = trackTitle;
                } else {
                    playing = trackTitle + " (";
                    if (hasAlbum) {
                        playing += trackAlbum;
                        if (hasArtist) {
                            playing += ", " + trackArtist;
                        }
                        if (hasYear) {
                            playing += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        playing += trackArtist;
                        if (hasYear) {
                            playing += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        playing += trackYear;
                    }
                    playing += ")";
                }
                if (track.hasShareableUri()) {
                    if (playing.length() > 0) {
                        playing += " ";
                    }
                    playing += track.uri;
                }
            } else {
                String source = track.uri;
                if (source != null && source.length() > 0) {
                    playing = track.uri;
                }
            }
        }
        // listening_to wraps the text in its placeholder. Callers test the result for length 0 and
        // fall back to the station name when it is empty.
        return playing.length() > 0 ? getString(R.string.listening_to, playing) : "";
    }

    /**
     * The request code and track index are stored before any prompt, so the dialog,
     * onRequestPermissionsResult and onActivityResult can resume the request. A result other than
     * PERMISSION_GRANTED means the storage permission is missing. When the permission is
     * already held, the request is carried out now and both pending values are reset to -1.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The pending values are stored before any prompt, because every prompt callback reads
        // them rather than this method's arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system prompt appears only after OK; Cancel, or
            // dismissing the dialog, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showAlertDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode instead of the argument, so the code
                                // that onRequestPermissionsResult receives is the one stored on
                                // entry.
                                ActivityCompat.requestPermissions(Shoutcastradio_1627142155_763fcc8680.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Returns with the pending values still set. onRequestPermissionsResult uses
            // pendingTrackIndex and then clears both.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case REQUEST_RING_TONE_PERMISSION:
                setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                break;
            // An unknown code does nothing, but it still clears the pending values below.
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: that external storage is mounted, that a playlist is loaded, that the index
     * is valid, that the track is not a live stream, and that telephony exists for the ringtone
     * type. The first check that fails shows a long toast and stops the method. When all pass,
     * SetRingtoneService is started with the track, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for a type other than the three constants, so this
            // message can only be built for one of them.
            String cant = getString(R.string.unable_to_set_no_external_storage, 
                             getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, cant, Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                } else {
                    if (track.type.isLiveStream()) {
                        String typeString = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused.
                        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringSetIntent = new Intent(this, SetRingtoneService.class);
                            ringSetIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", track);
                            ringSetIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringSetIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringSetIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects the index in the playlist, gives the service the playlist and sends a play intent
     * carrying that index. The track is looked up through the adapter, so nothing plays before
     * refreshPlaylistView has attached one, and nothing plays while audioService is null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            
            audioService.setPlaylist(playlist);
            audioService.playerType = SHOUTCAST_PLAYER_TYPE;
            audioService.setAutoPlay(false);
    
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, 
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view lets the next updateNowPlaying write the new track's
            // now-playing text into the title.
            trackTitleView = null;
    
            // After onStop or a disconnect, audioService is still set but serviceBound is false.
            // In that case the same play intent is used to bind again, and the display update is
            // left to onServiceConnected.
            if (serviceBound == false) {
                bindingRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }
    
    /**
     * Drops the reference to the info task without cancelling it.
     */
    void resetShortcutRuns() {
        infoTask = null;
    }

    /**
     * Only resets the dialog's scroll offset to the top.
     */
    void updateTrackInfoTextListFromVars() {
        trackInfoScrollY = 0;
    }

    /**
     * Only forgets the pending track.
     */
    void clearItunesLinks() {
        pendingAudioItem = null;
    }

    /**
     * Takes a lookup result. The dialog change is posted to the handler so that it runs on the
     * handler's thread whatever thread delivers the result. Clearing infoTask first makes a later
     * cancel of the progress dialog do nothing. The posted step removes the progress dialog, fills
     * the trackInfo fields and shows the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        infoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(track.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem track, StreamInfo info) {
        String shoutcast;
        // Any info other than the instance returned by StreamInfo.empty() is treated as real data;
        // the comparison is by reference.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: track title "Jazz FM" with song title "X - Y" gives "Jazz FM", a blank
            // line, then "X - Y". An empty song title leaves the track title alone.
            trackInfoTitle = info.getSongTitle().length() > 0?
                    track.title + newLine + newLine + info.getSongTitle() :
                    track.title;
            StringBuilder metaBuilder = new StringBuilder();
            // A status of 0 is shown as offline, and any other value as online. The lines that
            // follow list current and unique listeners, peak, maximum and bitrate, one per line.
            metaBuilder.append(getString(info.status != 0? 
                    R.string.metadata_status_online : 
                    R.string.metadata_status_offline));
            metaBuilder.append(newLine);
            metaBuilder.append(getString(R.string.metadata_current_listeners, 
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
            metaBuilder.append(newLine);
            metaBuilder.append(getString(R.string.metadata_peak_listeners, 
                    Integer.valueOf(info.peakListeners)));
            metaBuilder.append(newLine);
            metaBuilder.append(getString(R.string.metadata_max_listeners, 
                    Integer.valueOf(info.maxListeners)));
            metaBuilder.append(newLine);
            metaBuilder.append(getString(R.string.metadata_bitrate, 
                    Integer.valueOf(info.bitrate)));
            shoutcast = metaBuilder.toString();
        } else {
            // With no stream data the Shoutcast text is empty, which hides that section of the
            // dialog.
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared on both paths, so those sections stay hidden for
        // results that come through here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Writes the mode to the shown playlist, to the service's playlist (which may be a different
     * object) and to the PLAYLIST_MODE preference, which getPlaylistShuffleMode reads first.
     * commit writes synchronously. The toast is skipped for a null or empty message, as the
     * options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode userMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = userMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = userMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", userMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Same pattern as setShuffleMode for repeat, except that the service is told through its own
     * setter. REPEAT_MODE is read back whenever a playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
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
     * Both buttons share yesListener, which tells them apart by its which argument. A back press
     * or an outside touch goes to cancelListener instead.
     */
    private void showAlertDialog(String alertMessage,
            DialogInterface.OnClickListener yesListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(alertMessage)
                .setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown and play hidden only while the service is playing this activity's own
        // playlist; playback of another playlist shows play.
        boolean localPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (localPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (localPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is not empty and a file exists at the
     * path the service gives for that name. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URI gives false, and so does a URI equal to lastBad7Html. Calling equals on url means
     * a null lastBad7Html simply counts as different.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Stores the request, then on OK opens the system screen where this package can be allowed to
     * modify settings. onActivityResult rechecks canWriteSettings and, if writing is now allowed,
     * continues into setRingtoneWithPermission, which may still ask for storage permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String alertMessage = getString(R.string.write_settings_permission_request);

        showAlertDialog(alertMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Copies the service's current track position into a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist. When the service has no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index matching is skipped when the service's playlist matches the shown one.
                // Otherwise it runs only if the service considers its playlist the same as the new
                // one, and returns early without touching the service when it does not.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1, or points at an item other than the
                    // service's current item, the current item is looked up in the new playlist,
                    // first by item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            index = newPlaylist.indexOf(oldItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that cannot be found stays -1, and the new playlist then keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service holds a playlist
                // that was not rejected above.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = SHOUTCAST_PLAYER_TYPE;
        }
    }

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
     * With -1, the text color comes from the toolbar theme when there is one, and is left
     * unchanged when there is none; any other value is used directly. The secondary color is the
     * theme's accent, falling back to the text color.
     */
    private void applyToolbarColor(int actionBarSwatchColor) {
        if (actionBarSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                actionBarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = actionBarSwatchColor;
            }
        } else {
            textColor = actionBarSwatchColor;
        }
        secondaryColor = textColor; 
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), 
                    textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrackAtIfValid(int index) {
        playTrackAt(index);
    }

    /**
     * Records the text in statusText even when no title view can be found, so it can still be
     * saved and restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RINGTONE_TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RINGTONE_TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    private static String getAnalyticsEventName() {
        String name = "Radio".toLowerCase() + "_event";
        return name;
    }

    /**
     * Stores a playlist built from name, AUTOMATIC source, saved shuffle mode, repeat OFF and
     * owner class in the manager's static holder. It then asks the manager to expand the four
     * track resource arrays and to save the result. The refresh action stays expanded until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.action.EXPAND", null, 
                this.getApplicationContext(), Shoutcastradio_1627142155_763fcc8680_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1627142155_763fcc8680/radio_playlist_19";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1627142155_763fcc8680_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1627142155_763fcc8680_track_files);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1627142155_763fcc8680_track_titles);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1627142155_763fcc8680_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1627142155_763fcc8680_track_types);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }
    
    /**
     * Attaches the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Once both a playlist and a service exist, a pending autoplay
     * index, or startPlaybackOnLoad for track 0, starts playback. This happens only when the
     * service is stopped, or paused on another playlist, so a running or paused session of this
     * playlist is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, 
                    this,
                    this,
                    playlist, 
                    R.layout.audio_list_row_shoutcastradio_1627142155_763fcc8680));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrackAt(autoPlayTrack);
            }
            // Cleared even when playback was not started, so the autoplay index is tried only
            // once.
            autoPlayTrack = -1;
        } else if (startPlaybackOnLoad) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached from both branches, so a consumed autoplay also cancels startPlaybackOnLoad.
        startPlaybackOnLoad = false;
    }
    
    /**
     * A named preferences file shared with any code that uses the same name, unlike
     * getPreferences, which holds only the list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs 
                = getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved PLAYLIST_MODE comes first, then the shown playlist's mode, then the service's
     * mode, and SEQUENTIAL last. valueOf throws for a saved name that matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getAppPreferences().getString("PLAYLIST_MODE", null);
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
     * Scrolls to the first fully visible row that saveListState stored, or to the top when nothing
     * was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt(PREF_LIST_POSITION, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_POSITION, listIndex);
                    // Playback state and current index are written only when a playlist exists.
                    // Without a layout manager, nothing at all is saved.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_AUDIO_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when the time view has already been found, and leaves it visible whatever phase
     * the blink was in.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The test behind most updates of the screen: a service exists, a playlist is loaded, and the
     * service's playlist is the same one according to isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null 
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing settings, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Zeroes the bar and the elapsed time. It looks the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE is
     * treated as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }
    
    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in refreshActionPending so onCreateOptionsMenu can expand the item later.
     */
    private void showRefreshAction() {
        boolean startProgressWhenActionReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        refreshActionPending = startProgressWhenActionReady;
    }
    
    /**
     * Collapses the action view and drops any deferred request, so a menu rebuilt later does not
     * show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionPending = false;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Does nothing unless the service is playing this activity's playlist. With a current track it
     * shows the elapsed time and, while playing, restarts the once-a-second loop; the title is
     * rewritten only while trackTitleView is null. Without a track the time reads 0:00. The
     * buttons follow the service's playing state in both cases.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            boolean currentTrack = audioService.hasCurrentTrack();
            if (currentTrack) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int ms = audioService.getPosition();
                String timeCurrStr = (ms != -1)? TimeFormatter.format(ms) : "0:00";
                setCurrentTimeText(timeCurrStr);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing first keeps repeated calls from stacking several update loops.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's static holder before sending SAVE, since the SAVE
     * intent carries only the file name. The PLAYLIST_SAVED reply is matched by the receiver but
     * changes nothing.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.action.SAVE", null, 
                this, Shoutcastradio_1627142155_763fcc8680_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Shoutcastradio_1627142155_763fcc8680_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627142155_763fcc8680");
    }

    /**
     * Each entry's item ID is the row index, and its group ID names the action. Track info is
     * offered only when the row has an item, and then the header shows that item's title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem track = playlist.getItem(index);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(SUBMENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(SUBMENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(SUBMENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(SUBMENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SUBMENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1627142155_763fcc8680_activity_title);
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
        // Parent activity class names come from a string array resource.
        String[] activityArray = getResources().getStringArray(R.array.activity_000_classes);
        return activityArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean isReachable = activityHelper.isReachable(this, 
                "material");
        return isReachable;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the return from the write-settings screen. The result code is not used;
        // canWriteSettings is checked instead. When writing is now allowed and a request is
        // pending, the storage permission step follows; otherwise the pending request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingRequestCode != -1 
                            && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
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
        if (view == null) {
            return;
        }
        int buttonId = view.getId();
        // Play gives the service this playlist and resumes at the playlist's current index, or at
        // 0 without a playlist.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = SHOUTCAST_PLAYER_TYPE;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, 
                        audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", SHOUTCAST_PLAYER_TYPE);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627142155_763fcc8680");
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (buttonId == R.id.prev) {
            // While the service plays this playlist, previous goes to the service. Otherwise only
            // the local selection moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, 
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null){
                playlist.previous();
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, 
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null){
                playlist.next(Playlist.AdvanceReason.MANUAL);

                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode that
            // getPlaylistShuffleMode reports.
            Playlist.ShuffleMode currMode = getPlaylistShuffleMode();
            if (currMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
            // playlist or no mode.
            Playlist.RepeatMode currMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row index set in onCreateContextMenu, and NO_POSITION goes to the
        // superclass. Groups that are handled return true even when nothing was done, as with a
        // null playlist. The play entries set logPlayEvent, so one analytics event is logged after
        // the switch.
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean logPlayEvent = false;
        switch (groupId) {
            case SUBMENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // The lookup itself starts in onPrepareDialog, which reads
                        // pendingAudioItem.
                        pendingAudioItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case SUBMENU_RINGTONE: {
                // Without write-settings access the settings screen comes first. With it, only the
                // storage permission may still be asked for.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RING_TONE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_RING_TONE_PERMISSION, 
                                trackIndex);
                    }
                }
                break;
            }
            case SUBMENU_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_NOTIFICATION_SOUND_PERMISSION, 
                                trackIndex);
                    }
                }
                break;
            }
            case SUBMENU_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM_SOUND_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_ALARM_SOUND_PERMISSION, 
                                trackIndex);
                    }
                }
                break;
            }
            case SUBMENU_SHARE: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String currenttrack = formatNowPlaying(playlistItem);
                            // A text that came out empty, as for an item with neither title nor
                            // URI, falls back to the station name.
                            if (currenttrack.length() == 0) {
                                currenttrack = getString(R.string.listening_to, 
                                        StationNames.getName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currenttrack);
                        } else {
                            Toast.makeText(this, 
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case SUBMENU_PLAY_LOCAL: {
                // Downloads the track into the cache and plays it once it is available.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Only remote tracks that are not live streams can be downloaded.
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Each PendingIntent below gets its own code from RequestCodes.next().
                        // With flags 0, getService returns an existing PendingIntent that has the
                        // same code and an equal intent, and that one keeps its old extras.
                        int requestCode = RequestCodes.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", SHOUTCAST_PLAYER_TYPE);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1627142155_763fcc8680_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1627142155_763fcc8680_PlaylistManager.newLoadIntent(this,
                                FILENAME_PLAYLIST);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The play intent carries the index, player type, playlist ID, manager
                        // action prefix, an optional title and a PendingIntent that loads this
                        // playlist file. The whole intent is handed over as the autoplay action of
                        // the download.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set, which starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            logPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case SUBMENU_CACHE_FILE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Same choice as for playing locally: a DOWNLOAD intent with AUTOPLAY
                        // false when the cache service is unbound, and queueDownload when it is
                        // bound.
                        if (audioCacheService == null) {
                            Intent startService = new Intent(
                                    "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            startService.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            startService.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(startService);
                        } else {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;
            }
            case SUBMENU_UNCACHE_FILE: {
                // Cancelling needs a bound cache service; without one this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case SUBMENU_PLAY_STREAM:
            case SUBMENU_PLAY: {
                playTrackAt(trackIndex);
                logPlayEvent = true;
                break;
            }
            case SUBMENU_PAUSE: {
                // Pause and stop apply only when the service is on this playlist and the chosen
                // row is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = SHOUTCAST_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case SUBMENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = SHOUTCAST_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case SUBMENU_RESET: {
                // Stops playback when the row is the current track of this playlist, and resets
                // the cached progress of the row's URI to 0 when the cache service is bound. The
                // list is redrawn only if something changed. With another row and no cache
                // service, nothing happens.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = SHOUTCAST_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        @SuppressWarnings("rawtypes")
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case SUBMENU_DELETE_CACHED_FILE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Same bound-or-intent choice as the other cache entries: a DELETE intent
                        // when the service is unbound, and a direct delete when it is bound.
                        if (audioCacheService == null) {
                            Intent startService = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startService.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            startService(startService);
                        } else {
                            audioCacheService.delete(track.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (logPlayEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627142155_763fcc8680");
        }
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Shoutcastradio_1627142155_763fcc8680_activity_title);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            // With NO_ID, the inflated root keeps the ID from its own layout instead of taking one
            // from the stub.
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflated = controlsView.inflate();
            if (inflated == null) {
                controlsView.setVisibility(View.GONE);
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
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the items do not change its own size,
        // so it can skip a full layout pass for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = StationNames.getDefaultIndex(this);
        }

        // Set when a lookup was under way as the state was saved. Together with showingTrackInfo,
        // it makes the playlist request below carry no age limit.
        boolean shownTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                shownTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // Puts the saved title back into the view right away, before any service
                // connection exists.
                setTrackTitleText(statusText);
            }
            refreshActionPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // repeat the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnLoad = false;
        // When the manager is not already loading, a request is sent now. An expandable playlist
        // is loaded from file and its result arrives at the receiver. Any other playlist is built
        // directly from the four resource arrays, with the saved shuffle mode and repeat OFF, and
        // shown at once.
        if (!Shoutcastradio_1627142155_763fcc8680_PlaylistManager.isLoading(this)) {
            boolean initialExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1627142155_763fcc8680_track_types, 
                    R.array.Shoutcastradio_1627142155_763fcc8680_track_files);
            playlistExpandable = initialExpandable;
            if (initialExpandable) {
                needRefreshAction = true;
                long maxAge = shownTrackInfo || showingTrackInfo 
                        ? PLAYLIST_RELOAD_DELAY_AFTER_TRACK_INFO 
                        : PLAYLIST_RELOAD_DELAY_NORMAL;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1627142155_763fcc8680/radio_playlist_19";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, 
                        R.array.Shoutcastradio_1627142155_763fcc8680_track_files, 
                        R.array.Shoutcastradio_1627142155_763fcc8680_track_titles, 
                        R.array.Shoutcastradio_1627142155_763fcc8680_track_descriptions, 
                        R.array.Shoutcastradio_1627142155_763fcc8680_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading, expandability is computed here only on a fresh start;
            // after recreation it comes from the bundle. An expansion in progress shows the
            // refresh action again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Shoutcastradio_1627142155_763fcc8680_track_types, R.array.Shoutcastradio_1627142155_763fcc8680_track_files);
            }
            if (Shoutcastradio_1627142155_763fcc8680_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, 
            (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 makes the text color come from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per ID and then reused, so the work for each show
        // belongs in onPrepareDialog. removeDialog discards one so that it is built again next
        // time.
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets the pending
                // track and discards the dialog, but only when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Inflated only when the dialog is created, so each later show reuses this view
                // and onPrepareDialog resets its contents.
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
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon, or removed when shareInMenu is false.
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

        // The refresh item is kept only while needRefreshAction is set. A request made before the
        // menu existed is applied now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                showRefreshAction();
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
        
        AdManager.loadContentAd(this, 
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and stops the blink timer. audioService is dropped only here,
        // not in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved first, since expanding replaces the playlist and
                // refreshPlaylistView then restores that position.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1627142155_763fcc8680");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows a toast, whatever the service is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // The repeat entries count as handled only with a playlist; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                // handled is left false for both shuffle entries, so the superclass also receives
                // these items.
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.share: {
                String currenttrack = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // adds the current item's URI after a space when that item is shareable. Without a
                // current service track it formats the playlist's current item. Any empty result
                // falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        currenttrack = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currTrack = audioService.getCurrentItem();
                    if (currTrack != null && currTrack.hasShareableUri()) {
                        if (currenttrack.length() > 0) {
                            currenttrack += " ";
                        }
                        currenttrack += currTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currenttrack = formatNowPlaying(playlist.getCurrentItem()); 
                    } 
                }
                if (currenttrack.length() == 0) {
                    currenttrack = getString(R.string.listening_to, 
                            StationNames.getName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currenttrack);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback fields each time the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the progress dialog, starts the lookup that fits the pending track. Live streams
        // query stream info unless their URI equals lastBad7Html, assets are read through an
        // AssetFileDescriptor, and anything else is fetched remotely by URI. Each task reports
        // back through a callback that holds this activity and the item.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingAudioItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1627142155_763fcc8680_DownloadListener(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            break;
                        }
                        // A URI that differsFromLastBad rejects skips the network, and the info
                        // dialog shows empty stream data.
                        showTrackInfo(item, StreamInfo.empty());
                        break;
                    }
                    pendingAudioItem = item;
                    TrackInfoCallback callback = new Shoutcastradio_1627142155_763fcc8680_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String localPath = item.uri;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the URI as it is.
                            String audioFolderName = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (audioFolderName != null && !"".equals(audioFolderName)) {
                                localPath = audioFolderName + "/" + localPath;
                            }
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(localPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the info dialog shows the item's
                            // own metadata, with the description in both the Shoutcast and
                            // description sections.
                            e.printStackTrace();
                            infoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String shoutcast = item.description;
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = shoutcast;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    break;
                }
                // Without a pending track, the progress dialog is removed in a posted step, after
                // this prepare call has returned.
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
            case DIALOG_TRACK_INFO: {
                // Fills each section from the trackInfo fields. A null or empty field hides that
                // section's heading, divider and text, and a missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the new text has been laid out;
                                // ScrollView limits scrollTo to its child's current height, so a
                                // call made before layout would land at the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults) {
        // On a grant, the ringtone is set for the stored track index. A denial, or an empty result
        // array from an interrupted request, does nothing. The pending values are cleared for
        // every code, including codes passed on to the superclass.
        switch (requestCode) {
            case REQUEST_RING_TONE_PERMISSION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND_PERMISSION: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, 
                        permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expandable playlist is refreshed according to the
        // status the manager stored: EXPANDED expands again, and SAVED reloads with the 24-hour
        // limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1627142155_763fcc8680_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_RELOAD_DELAY_NORMAL);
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
        // Marks a retained instance across a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending, and its presence tells onCreate that a lookup was
        // under way.
        if (pendingAudioItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastBad7Html);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshActionPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread from preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless the service is already bound or a bind is pending.
        // The connection callback then fills audioService.
        if (serviceBound == false && bindingRequested == false) {
            bindingRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, 
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", SHOUTCAST_PLAYER_TYPE);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds separately; its callback switches and merges the cache files.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop nulls the fields after
        // unregistering, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Draws from a service reference kept from an earlier bind, if there is one; otherwise
        // onServiceConnected does it.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless a save is already running. The rest undoes what
        // onStart set up.
        if (playlistExpandable && !Shoutcastradio_1627142155_763fcc8680_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not yet connected. audioService itself keeps its
        // reference.
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();
        // Both views are looked up again on the next use, and clearing the title view lets
        // updateNowPlaying rewrite the title after the restart.
        trackTitleView = null;
        progressSeekBar = null;
        // Also drops any deferred refresh request, so it does not reappear after the restart.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarSwatchColor, int statusBarSwatchColor) {
        // Colors the controls bar with the action bar swatch when one was found. The status bar
        // swatch goes to applyToolbarColor, where -1 means use the theme color.
        if (actionBarSwatchColor != -1) {
            accentColor = actionBarSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(accentColor);
            }
        }
        applyToolbarColor(statusBarSwatchColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so this screen
            // mirrors only its own playback.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String newStateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateString);
                switch (newState) {
                    // Preparing already shows pause and resets the bar and time, before playback
                    // actually starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it holds the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused makes the elapsed time blink until a Playing or Stopped state, or
                        // onStop, stops it.
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so the rows can show the new playback state.
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // Takes the new position from the broadcast rather than asking the service; the
                // seek bar is updated only when it has been looked up.
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // real text is replaced by an empty one unless the current title is null or
                // already the placeholder.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitleText(trackTitle);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title text.
                String msg = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Registered for the ringtone result and error broadcasts; both branches are empty, so
            // neither changes the screen.
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: it is false without a service, or when the
                // service holds a playlist that is not the one shown until now. A service with no
                // playlist keeps it true.
                boolean maintainPlayer = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    maintainPlayer = false;
                }
                // A fresh load takes the saved repeat mode, else OFF. Shuffle comes from
                // getPlaylistShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Shuffle is read before the new playlist is assigned, so getPlaylistShuffleMode
                // can still fall back to the old playlist's mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1627142155_763fcc8680_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back at once. The expanded branch below does
                    // not save, since its request carried SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    if (maintainPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = SHOUTCAST_PLAYER_TYPE;
                    }
                    updateNowPlaying();
                    // Blinking resumes when this playlist is paused in the service.
                    if (audioService != null 
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist file that cannot be loaded falls back to expanding the resource
                // arrays again.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean maintainPlayer = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    maintainPlayer = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist expandedPlaylist = Shoutcastradio_1627142155_763fcc8680_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (maintainPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = SHOUTCAST_PLAYER_TYPE;
                    }
                }
                // The refresh action is collapsed even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627142155_763fcc8680.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name outside PlaylistStatus. Only ERROR_EXPANDING
                // changes anything, collapsing the refresh action.
                String statusStr = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status 
                            = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the background pass reads.
         */
        Shoutcastradio_1627142155_763fcc8680 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiActive = NetworkState.isWifi();
                boolean wifiAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // allowPlay is false when the service is on another playlist, and that alone
                    // keeps every row from being marked as playing or paused below.
                    boolean allowPlay = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playItem = allowPlay 
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int length = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioPath = audioItem.uri;
                        boolean isCurrent = audioItem.matches(playItem);
                        if (activity.audioCacheService.contains(audioPath)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(audioPath);
                            // A cached entry stays cached only on Wi-Fi with its file present. A
                            // DOWNLOADED entry that is not cached becomes cached under the same
                            // test, and NONE otherwise.
                            if (item.cached) {
                                if (!(wifiActive && activity.isCachedFilePresent(item.fileName))) {
                                    activity.audioCacheService.setCached(audioPath, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiActive && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.setCached(audioPath, true);
                                } else {
                                    activity.audioCacheService.setState(audioPath, 
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued downloads are submitted again while connected. A PLAYING or
                            // STREAMING mark on a row that is not the service's current track
                            // becomes STOPPED.
                            if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                        && (!allowPlay || !isCurrent)) {
                                activity.audioCacheService.setState(audioPath, 
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        } 
                        // The current row gets STREAMING or PLAYING from the service, or PAUSED; a
                        // stopped service leaves its state as it was.
                        if (allowPlay && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setState(audioPath, newState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(audioPath, 
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            } 
                        }
                    }
                } else {
                    // Without an audio service, only the cached and downloaded states are
                    // reconciled, with the same Wi-Fi and file test.
                    int length = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioPath = audioItem.uri;
                        if (activity.audioCacheService.contains(audioPath)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(audioPath);
                            if (item.cached) {
                                if (wifiActive && activity.isCachedFilePresent(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(audioPath, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiActive && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.setCached(audioPath, true);
                                } else {
                                    activity.audioCacheService.setState(audioPath, 
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        } 
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task, as after onStop, does not redraw.
            Boolean refreshAdapter = (Boolean) result;
            if (!isCancelled() && refreshAdapter && activity.recyclerView != null) {
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder's reference, marks the bind as complete and
            // refreshes the display.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindingRequested = false;
            updateNowPlaying();
            
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that is the same as the shown one,
            // the activity adopts the service's object, so both share one index and state. If the
            // service has no playlist or an empty one, it gets this activity's playlist. A
            // different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = SHOUTCAST_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = SHOUTCAST_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                
                // A pending autoplay index takes precedence and also cancels startPlaybackOnLoad.
                // Unlike refreshPlaylistView, neither request here checks whether the service is
                // already playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                    return;
                }
                if (startPlaybackOnLoad) {
                    playTrackAt(0);
                    startPlaybackOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };
    
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Taken from the binder's reference; switchCache runs before mergeCache, with the
            // older file name first.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache(FILENAME_OLD_CACHE);
            audioCacheService.mergeCache(FILENAME_CACHE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its reference. Because the flag is now false, onStop neither
            // unbinds nor clears it.
            cacheServiceBound = false;
            playlistCallback = null;
        }
    };
}
