/*
 * Runs a radio playlist screen. It builds or loads a list of tracks from resource arrays, shows it
 * in a RecyclerView, and drives a bound AudioService with intents, while the service's local
 * broadcasts update the title, time, seek bar and buttons. onStart binds the audio and cache
 * services and registers three local receivers, and onStop unbinds and unregisters all of them.
 * Radio263617_PlaylistManager loads, expands and saves expandable lists. It exchanges each list
 * through its static current playlist and reports back through PLAYLIST_* broadcasts. Context-menu
 * actions show track-info dialogs, share text, manage cached downloads and set a track as a system
 * sound once the needed permissions are granted, and a background task reconciles cache records
 * with the files on disk.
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

import com.mivorio.dev513556.app519050.Playlist.RepeatMode;
import com.mivorio.dev513556.app519050.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode controls, and as the adapter's
 * item-click and context-menu listener, so every row tap and long-press lands in onItemClick,
 * onCreateContextMenu and onContextItemSelected below.
 */
public class Radio263617 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them by
     * switching on these values, so the two must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

    /**
     * The types and files arrays decide through Playlist.isExpandable whether the list comes from
     * the playlist manager or is built directly. The same arrays, with titles and descriptions,
     * are sent by resource id with the EXPAND request in refreshPlaylist.
     */
    private static final int PLAYLIST_TYPES_ARRAY = R.array.Radio263617_track_types;

    private static final int PLAYLIST_FILES_ARRAY = R.array.Radio263617_track_files;

    private static final int PLAYLIST_TITLES_ARRAY = R.array.Radio263617_track_titles;

    /**
     * The LOAD, EXPAND and SAVE requests and the load intent attached to download-then-play all
     * use this one file name, so they all read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio263617_playlist.json";

    private static boolean ready = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * -1 marks it unset. onCreate fills it once from StationNames' default index, and both share
     * paths fall back to that station name when no track text can be built.
     */
    int fallbackTitleId = -1;

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses, then
     * the shareable URI after a space. With title "Song", an empty album, artist "Band" and year
     * "1999" the text is "Song (Band, 1999)". Without a title only a non-empty URI is used. A null
     * item, or one with nothing usable, returns "", which lets callers substitute a fallback.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    // Fields keep the order album, artist, year, and a comma goes before each
                    // field that follows one already written: album "A" with year "1999" and no
                    // artist gives " (A, 1999)".
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                text = title;
                // The URI is appended even after a title, separated by one space, but only when
                // the item reports it as shareable.
                if (item.hasShareableUri()) {
                    String location = item.uri;
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += location;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text stays empty instead of becoming a bare "listening to" phrase, which is what
        // lets callers test length() == 0 for a fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Updates the controls from the audio service's local broadcasts about playback state, seek
     * position, now-playing text, track change and errors. It is registered in onStart and
     * unregistered in onStop, so it runs only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service plays some other playlist, so another
            // screen's playback never changes this screen's title, time or buttons.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop nulls seekBar, so the view is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // The blinker flashes the time while paused. Every state other than Paused
                        // stops it and makes the time visible again, since the last tick may have
                        // hidden it.
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no-track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Shows the service's text at once, so the title is filled before playback
                    // starts, and switches to the pause button as Playing does.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateNowPlaying also restarts the one-second position polling that
                        // progressUpdater performs.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing state follows
                // the service. recyclerView is set in onCreate and used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes both to the seek bar and, formatted, to the time label;
                    // without a seek bar only the label changes.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message. Non-empty text is blanked when the
                // service is stopped and the title is not already the no-track message, matching
                // the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Receives the results of LOAD, EXPAND and SAVE requests sent to Radio263617_PlaylistManager.
     * The new list itself comes from the manager's static current playlist, not from the
     * broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlay is computed before playlist is replaced. It is true when the service
                // had no list or held the list this screen showed until now, and only then is the
                // service switched to the loaded list.
                boolean needPlay = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded playlists start with the saved repeat mode, else off, and take their
                // shuffle mode from getPlaybackMode.
                RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlaybackMode();
                // A null result leaves the screen on its old list.
                Playlist newPlaylist = Radio263617_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first copies the service's current index and playback state into the
                    // new list, so the playing row stays marked after the reload.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saved right away so the stored file carries the modes just applied.
                    savePlaylist();
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A reload while paused starts the blinker again for the newly shown list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored list to load, the list is rebuilt from the resource arrays by an
                // EXPAND request, which also starts the refresh spinner.
                refreshPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED case, with two differences. It does not save here, because
                // refreshPlaylist asks the manager to save after expanding, and it stops the
                // spinner even when no list came back.
                boolean needPlay = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio263617_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
                // by stopping the spinner that refreshPlaylist started; other errors leave the
                // screen as it is.
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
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

    /**
     * Binds to AudioService and reconciles the service's playlist with this screen's list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and get() may yield null, which is why
            // later steps check audioService again. audioServiceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this list with autoplay off.
                // If it already holds the same playlist, this screen adopts the service's instance
                // so both share one current index and state, and the adapter is pointed at it. A
                // different non-empty playlist is left alone.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView recycler = recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                // Runs only when both playlist and audioService are non-null. A track index from
                // the launching intent wins over play-first. Each request is used once, and
                // playFirstPending is cleared in both branches.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect the cache service first switches to the shared cache file, then merges this
     * screen's own cache file into it, and only then starts CacheRefreshTask, so the task checks
     * the merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio263617_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Radio263617.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onServiceDisconnected runs when the connection is lost without an unbind; a normal
            // stop clears the flag in onStop instead.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready. It is cleared
     * after the first attempt, in onServiceConnected or refreshPlaylistView.
     */
    private boolean playFirstPending;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 for none. It is read only on a
     * fresh start, so recreation after rotation does not replay it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Saved scroll offset of the track-info dialog, restored after the dialog is laid out and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * fillTrackInfo fills the track-info fields, onPrepareDialog draws them, and
     * onSaveInstanceState saves them, so the dialog reappears unchanged after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing and is
     * saved so onCreate can restore it.
     */
    private String statusText;
    String trackInfoDescription;
    private boolean retainingInstance;
    /**
     * True while the track-info dialog should be visible; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. Non-null means a fetch is in progress, and it is saved
     * in the instance state so onCreate treats the restored screen as still fetching.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's URI against this value, and a match makes the progress
     * dialog show empty info instead of querying. volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance or by the
     * manager's loaded list.
     */
    private Playlist playlist;
    /**
     * Set on connect and cleared only in onDestroy, so it outlives the binding between onStop and
     * the next onStart.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TrackInfoHolder cacheBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheRefreshTask cacheTask;
    /**
     * A sound request waiting on a permission. Types 1, 2 and 3 map to ringtone, notification and
     * alarm sound in setRingtoneWithPermission, and the index is the playlist position. -1 in
     * either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int swatchColor;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindingInProgress is set when bindService is called and audioServiceBound when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean audioServiceBound = false;
    private boolean bindingInProgress = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinker: the next tick shows the time when this is true and hides it when
     * false, then flips it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs the
     * activity, and runnables posted from showTrackInfo run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the time label between visible and invisible. The Paused state starts it;
     * every other state, onStop and onDestroy stop it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable(){

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns the service only while it plays this playlist; otherwise the listener gets null.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };

    /**
     * Polls the service once a second while it plays and shows the position on the seek bar and
     * the time label. The runnable posts itself again only while isPlaying() is true, so polling
     * ends by itself when playback stops. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position == -1) {
                        setCurrentTime("0:00");
                    } else {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Screen rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263617_activity_title);

        // The stub is swapped for the radio_controls layout. An inflated id of View.NO_ID
        // lets the inflated root keep its own id. If inflation yields nothing, the stub is hidden.
        ViewStub mainLayoutPanels = (ViewStub)findViewById(R.id.music_controls);
        if (mainLayoutPanels != null) {
            mainLayoutPanels.setLayoutResource(R.layout.radio_controls);
            mainLayoutPanels.setInflatedId(View.NO_ID);
            if (mainLayoutPanels.inflate() == null) {
                mainLayoutPanels.setVisibility(View.GONE);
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
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // recyclerView must exist in audio_main; the receivers and playTrack use it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still unset, so the default station index is looked up once per
        // instance.
        if (fallbackTitleId == -1) {
            fallbackTitleId = StationNames.getDefaultIndex(this);
        }

        // Also true while track info was still being fetched when the state was saved.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item counts as a fetch in progress, so the load below is
            // requested with a max age of 0 instead of one day.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        {
            Intent intent = getIntent();
            // The autoplay extra is read only on a fresh start; after recreation the saved state
            // is used instead.
            if (intent != null && savedInstanceState == null) {
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        this.playFirstPending = false;

        // When the manager is idle, an expandable list is requested from it and arrives later
        // through PlaylistManagerReceiver, while a fixed list is built here from the resource
        // arrays. When the manager is busy, nothing is requested, and the spinner starts if it is
        // expanding.
        if (!Radio263617_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_ARRAY, PLAYLIST_FILES_ARRAY);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean ask = !showingTrackInfo && !gettingTrackInfo;
                // maxAge is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, when no track info is
                // shown or being fetched, and 0 otherwise.
                long maxAge = ask ? 24L * 60 * 60 * 1000 : 0;
                requestPlaylistLoad(maxAge);
            } else {
                // Built with the same name, source, shuffle and repeat settings as the shell list
                // in refreshPlaylist, plus the tracks from the four arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio263617/radio_playlist_93";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, PLAYLIST_FILES_ARRAY, PLAYLIST_TITLES_ARRAY,
                        R.array.Radio263617_track_descriptions, PLAYLIST_TYPES_ARRAY);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On recreation these flags were already restored from the saved state, so they
                // are recomputed only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_ARRAY, PLAYLIST_FILES_ARRAY);
                needRefreshAction = playlistExpandable;
            }
            if (Radio263617_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        this.applyToolbarColor(-1);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263617_activity_title);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingTextColor) {
        // -1 means no swatch: the control panel keeps its background and only the tint is applied
        // again.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(contrastingTextColor);
    }

    private void applyToolbarColor(int color) {
        // With color -1 the text color comes from the toolbar theme, and if the theme has none,
        // themeColor keeps its previous value. accentColor starts as themeColor and is replaced by
        // the theme's accent when a toolbar theme exists.
        if (color == -1) {
            int textThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (textThemeAttr != 0) {
                Context textThemeWrapper = ThemeUtils.getThemedContext(this, textThemeAttr);
                color = ThemeUtils.getTextColor(textThemeWrapper);
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        this.accentColor = this.themeColor;
        int styleAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleAttr != 0) {
            Context styleWrapper = ThemeUtils.getThemedContext(this, styleAttr);
            this.accentColor = ThemeUtils.getAccentColor(styleWrapper, this.themeColor);
        }

        // The resolved color tints the three transport buttons with SRC_IN and colors the title
        // and time text. Views missing from the layout are skipped.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.themeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast is reused, so a new message replaces the
        // text of the previous one instead of queuing behind it.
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

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and track state are saved on every pause, so refreshPlaylistView can
        // scroll back through restoreScrollPosition.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop nulls seekBar, so it is looked up again here.
        playerMode = PodcastPreferences.getPlayerType(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The service is bound with the START action and the player-type extra;
            // audioServiceConnection completes the setup when it connects.
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound, and that result becomes
            // the flag, so onStop unbinds only a real binding.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls them, so each start-stop cycle registers each receiver once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService survives onStop, so after a restart this refreshes the controls from the
        // old reference before the new binding completes. Before the first connection it does
        // nothing.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Radio263617_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before the cache service is unbound and its reference
        // cleared.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Also unbinds while a bind is still pending, because bindService was already called for
        // it.
        if (audioServiceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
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

        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            // Stops the position polling and leaves the time visible, in case a blink tick hid it.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // View references are dropped; setTrackTitle and the receivers look them up again, and a
        // null trackTitleView makes updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and clears the pending item so nothing restarts it. The
        // service reference is released only here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved only while a fetch runs, and its presence is what onCreate reads
        // as fetching.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play is hidden and pause shown only when isPlaying is true and the service plays this
        // playlist; in every other case play shows and pause hides. For example, isPlaying true
        // while another playlist plays still shows play.
        boolean playingThis = isPlaying && isPlayingThisPlaylist();
        boolean hideButton = playingThis;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hideButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hideButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on this screen's list and on the service's list, which may be the same object.
     * It stores the mode under PLAYLIST_MODE, which getPlaybackMode reads first. A null or empty
     * toast text shows nothing.
     */
    private void setShuffleMode(ShuffleMode newMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist listToPlay = audioService != null ? audioService.getPlaylist() : null;
        if (listToPlay != null) {
            listToPlay.shuffleMode = newMode;
        }
        SharedPreferences audioPrefs = this.getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioPrefEditor = audioPrefs.edit();
            if (audioPrefEditor != null) {
                audioPrefEditor.putString("PLAYLIST_MODE", newMode.name());
                audioPrefEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to this list. It is stored under
     * REPEAT_MODE, which the receiver reads whenever a playlist loads or expands.
     */
    private void setRepeatMode(RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences audioPrefs = this.getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioPrefEditor = audioPrefs.edit();
            if (audioPrefEditor != null) {
                audioPrefEditor.putString("REPEAT_MODE", newMode.name());
                audioPrefEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play first gives the service this playlist, then sends the play action with this
            // list's current index, or 0 when there is no list. Without a bound service the tap
            // does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263617");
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
                // When the service plays this playlist, the service steps the track. Otherwise
                // only the local index moves and the list redraws, without starting playback. With
                // no list a long toast reports the problem.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                // The toggle starts from getPlaybackMode, which prefers the saved preference, so
                // the stored value decides the result: SEQUENTIAL becomes SHUFFLE and anything
                // else becomes SEQUENTIAL.
                ShuffleMode currentMode = this.getPlaybackMode();
                if (currentMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. No list, or a null
                // mode, counts as OFF.
                RepeatMode currentMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item always shows as an action; otherwise it is removed.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed starts now that refreshMenuItem has been found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ShuffleMode playbackMode;
        RepeatMode repeatMode;
        // processed decides whether super also handles the item. The shuffle cases leave it false,
        // and each repeat case sets it only when a playlist exists.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                playbackMode = ShuffleMode.SHUFFLE;
                setShuffleMode(playbackMode, null);
                break;

            case R.id.shuffle_mode_off:
                playbackMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(playbackMode, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            // Share text comes from the first source that yields any. First is the service's
            // current track: its now-playing text, unless that is the no-track message, plus a
            // shareable URI. Next is this list's current item through getNowPlayingText, and last
            // the fallback station name.
            case R.id.share:
                {
                    String nowPlayingText = "";
                    processed = true;
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackName);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (nowPlayingText.length() > 0) { nowPlayingText += " "; }
                            nowPlayingText += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(currentItem);
                    }
                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                }
                break;

            case R.id.refresh:
                // Scroll state is saved before the expand request so the refreshed list can scroll
                // back to it.
                saveListState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263617");
                processed = true;
                break;

            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263617");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id, and
        // onContextItemSelected decodes both. Groups 6, 1, 2, 3 and 4 are added here for info,
        // ringtone, notification sound, alarm sound and share. Info needs a non-null item and
        // ringtone needs phone service. An invalid position adds nothing.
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
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateContextMenu. An id of -1 and unknown
        // groups go to super, while every handled group returns true.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set the sound directly when the app may write system settings.
                    // Otherwise they first ask the user for that permission, carrying the type and
                    // position in the pending fields.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Shares the row's text, or the fallback station name when getNowPlayingText
                    // returns empty; a missing item or list shows a toast instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() > 0) {
                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                                }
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

                case 6:
                    // Stores the item and shows the progress dialog; onPrepareDialog starts the
                    // actual fetch.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Queues a download for a downloadable, non-live item, either directly on the
                // bound cache service or through a DOWNLOAD intent with autoplay off when the
                // service is not bound.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Resets the item's saved progress to 0. If the row is the service's current track
                // of this playlist, playback stops first, and the list redraws only when something
                // was reset. Without a bound cache service only that current-track case does
                // anything.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean deleted = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            deleted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            deleted = true;
                        }
                        if (deleted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Stop and pause (groups 17 and 16) act only on the service's current track of
                // this playlist, with autoplay turned off.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Groups 14 and 15 play the row and log a play event, the same as a tap.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263617");
                    break;

                // Download-then-play: builds a PLAY intent with this position, the list id, the
                // manager prefix, an optional title and a pending playlist LOAD intent. The intent
                // is wrapped in a PendingIntent and handed to the cache service with the download.
                // Separate codes from RequestCodes.next() keep the two PendingIntents distinct.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist listToPlay = playlist;
                            String playTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (listToPlay != null) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", listToPlay.id);
                            }
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio263617_PlaylistManager.getPreferencesName());
                            if (playTitle != null && !playTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", playTitle);
                            }
                            Intent loadPlaylistIntent = Radio263617_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent playPI = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPI != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPI);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playPI);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio263617");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it this choice does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Intent deleteIntent;
                            if (audioCacheService == null) {
                                deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);

            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onRestart() {
        // When a stopped screen comes back, an expandable list is fetched again according to the
        // manager's stored status. EXPANDED starts a new expand and SAVED starts a load with a
        // one-day max age of 86,400,000 ms; any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio263617_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog, so trackInfoView
        // is inflated once and kept for onPrepareDialog and onSaveInstanceState.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the info dialog by OK or by cancel clears
                                // showingTrackInfo, so recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 showingTrackInfo = false;
                             }
                         });
                dialog = builder.create();
                break;
            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, clears the pending item
                // and removes the dialog so the next show builds it again. With no task set, none
                // of this happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog: the info dialog is filled from the
        // trackInfo fields, and the progress dialog starts the fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) has a heading, a
                // line and a text view. All three are shown for non-empty text and hidden
                // otherwise, and the locals albumLine, dialogLine and album are reused for each
                // section.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View albumLine = trackInfoView.findViewById(R.id.artist_heading);
                    View dialogLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoArtist);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    albumLine = trackInfoView.findViewById(R.id.album_heading);
                    dialogLine = trackInfoView.findViewById(R.id.album_line);
                    album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    albumLine = trackInfoView.findViewById(R.id.year_heading);
                    dialogLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    albumLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dialogLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    albumLine = trackInfoView.findViewById(R.id.description_heading);
                    dialogLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // layout, when the description has a height to scroll. It is applied
                            // only when a description exists.
                            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable(){

                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (dialogLine != null) {
                            dialogLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
                {
                    // The fetch targets pendingTrackInfoItem. Live streams get stream info unless
                    // their URI matches lastBadHtml, in which case empty info is shown at once.
                    // Other items are read from assets or from a remote URI, and both paths report
                    // through Radio263617TrackInfoCallback.
                    final AudioItem gettingTrackInfoItem = pendingTrackInfoItem;
                    if (gettingTrackInfoItem != null) {
                        if (gettingTrackInfoItem.type.isLiveStream()) {
                            String newHtml = gettingTrackInfoItem.uri;
                            if (isNewHtml(newHtml)) {
                                pendingTrackInfoItem = gettingTrackInfoItem;
                                // A failed query keeps the page in lastBadHtml (Radio263617DownloadListener).
                                StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio263617DownloadListener(this, gettingTrackInfoItem));
                                trackInfoTask = streamInfoTask;
                                streamInfoTask.execute(new String[]{newHtml});
                            } else {
                                showTrackInfo(gettingTrackInfoItem, StreamInfo.empty());
                            }
                        } else {
                            pendingTrackInfoItem = gettingTrackInfoItem;
                            TrackInfoCallback metadataCallback = new Radio263617TrackInfoCallback(this, gettingTrackInfoItem);
                            if (gettingTrackInfoItem.isAsset()) {
                                AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                                trackInfoTask = assetInfoTask;
                                try {
                                    String location = gettingTrackInfoItem.uri;
                                    // The asset path is the folder, a "/" and the URI, or the URI
                                    // alone when the folder is null or empty; folder "tracks" and
                                    // URI "a.mp3" give "tracks/a.mp3".
                                    String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                    String filePath = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable(){
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                                                showTrackInfo(gettingTrackInfoItem, StreamInfo.empty());
                                            }
                                        });
                                    }
                                }
                            } else {
                                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(metadataCallback);
                                trackInfoTask = remoteTrackInfoTask;
                                remoteTrackInfoTask.execute(new String[]{gettingTrackInfoItem.uri});
                            }
                        }
                    } else if (handler != null) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The task and pending item are cleared first, so onSaveInstanceState no longer records a
     * fetch in progress.
     */
    // The steps of showing a file's tags, called by Radio263617TrackInfoCallback and Radio263617ShowTrackInfoTask.
    void resetTrackInfo() {
        // With the task cleared, later cancels in onDestroy or in the progress dialog no longer
        // reach a finished task.
        trackInfoTask = null;
    }

    void storeLastTrackInfo() {
        // Makes the next info dialog open scrolled to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // After this, a later prepare of the progress dialog finds no item and removes itself
        // instead of fetching again.
        pendingTrackInfoItem = null;
    }

    /**
     * Completion point for every info fetch. The task and item are cleared on the calling thread,
     * and the dialog work is posted to the handler. There the progress dialog is removed, the
     * fields are filled and the scroll is reset, and showingTrackInfo is set before showDialog so
     * onPrepareDialog fills the view.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo information) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    fillTrackInfo(item, information);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo information) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity and treated like null. With info, the title
        // is the item title, a blank line and the song title when one exists, for example
        // "Station", a blank line, then "Song". The status text lists online state, current and
        // unique listeners, peak, maximum and bitrate on separate lines, and a status of 0 reads
        // as offline.
        if (information != null && information != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (information.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + information.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(information.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, information.currentListeners, information.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, information.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, information.maxListeners) + newline +
                getString(R.string.metadata_bitrate, information.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so those sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String html) {
        // Null counts as not new, so no query starts without a URI.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(AudioCacheService cacheService, String path) {
        // The cache service maps a record's file name to a path; a null service or an empty name
        // counts as missing.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Hands listToPlay to the service while keeping its place. It returns without touching the
     * service when the service's list neither matches the field playlist nor is the same playlist
     * as listToPlay. Otherwise the service's current index is kept when that index still holds the
     * service's current item. If it does not, the item is looked up in listToPlay, first by item
     * and then by URI. A valid index is applied, and the service's playback state is copied in.
     */
    private void syncWithServicePlaylist(Playlist listToPlay) {
        if (audioService != null && listToPlay != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                if (!existingPlaylist.matches((Object) playlist)) {
                    if (!existingPlaylist.isSamePlaylist(listToPlay)) {
                        return;
                    }
                    int currentTrackIndex = existingPlaylist.getCurrentIndex();
                    // Example: the service's list reports index 4, but the item there differs from
                    // the service's current item. The current item is then searched in listToPlay,
                    // and if it sits at 6, index 6 is applied. When no item is current, the index
                    // becomes -1 and nothing is applied.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = listToPlay.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = listToPlay.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (listToPlay.isValidIndex(currentTrackIndex)) {
                        listToPlay.setCurrentIndex(currentTrackIndex);
                    }
                }
                listToPlay.playbackState = audioService.getState();
            }
            // With no service list at all, listToPlay is handed over unchanged.
            audioService.setPlaylist(listToPlay);
            audioService.playerType = 3;
        }
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is returned; otherwise only the phone type
        // PHONE_TYPE_NONE reports no phone service.
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    private SharedPreferences getAudioPreferences() {
        // The file name is shared by the audio screens that read PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode getPlaybackMode() {
        // The saved PLAYLIST_MODE wins. Without it the mode comes from this list, then the
        // service, then SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf
        // throw.
        ShuffleMode playbackMode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            playbackMode = ShuffleMode.valueOf(saved);
        }
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Playlists match by isSamePlaylist, not by identity, so a reloaded copy still counts as playing.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or this list is null.
        boolean playing = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus this list's playback state name
     * and current index, in this activity's private preferences. Nothing is stored without a
     * layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A missing key scrolls to row 0.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The manager reads its starting list from the static current playlist, so a shell list with
     * this screen's name and modes is set before the EXPAND service starts. The resource ids tell
     * it which arrays to expand, and SAVE_AFTER_EXPANDING asks it to store the result under
     * PLAYLIST_FILENAME.
     */
    private void refreshPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio263617_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio263617/radio_playlist_93";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio263617_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_ARRAY);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_ARRAY);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263617_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_ARRAY);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Before the menu is built there is no item to animate, so the request is remembered and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a spinner request still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Acts only while the service plays this playlist. The title is written only when
        // trackTitleView is null, which forces one rewrite after onStop or playTrack. The time
        // shows 0:00 when the position is -1 or there is no current track.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position == -1) {
                    setCurrentTime("0:00");
                } else {
                    setCurrentTime(TimeFormatter.format(position));
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the callback before posting keeps a single pending poll when
                        // this is called repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is not found, so the saved state still carries
        // the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and must tell them apart by its which argument;
        // cancelListener covers dismissal by back or by an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request and asks whether to open the system page that grants this package
     * write-settings access. The answer returns to onActivityResult under request code 50, and
     * declining or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int ringtoneIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingRingtoneIndex = ringtoneIndex;
        DialogInterface.OnClickListener gotoSettings = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any other button also drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener gotoCancel = new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), gotoSettings, gotoCancel);
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) this returns true without asking the system.
        int androidVersion = Build.VERSION.SDK_INT;
        return androidVersion < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 matches requestWriteSettingsPermission. The result code is not used: the
        // permission is checked again, and the pending request runs only when it is granted and
        // both fields are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRingtoneWithPermission(int type, int index) {
        // The type doubles as the permission request code, so onRequestPermissionsResult can tell
        // ringtone (1), notification (2) and alarm (3) apart, while the index waits in
        // pendingRingtoneIndex for that callback.
        this.pendingRingtoneType = type;
        this.pendingRingtoneIndex = index;
        // Any result other than PERMISSION_GRANTED means storage access must be
        // requested before the ringtone service is started.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, a confirm dialog explains the request first. OK asks
                // for the permission, and any other choice clears the pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio263617.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With access already granted the sound is set now: 1 ringtone, 3 alarm, 2
            // notification, and any other type does nothing. The pending fields are cleared
            // afterwards.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type set in setRingtoneWithPermission. An empty result
        // array, as when the request is interrupted, or a denial sets nothing. The pending fields
        // are cleared in every case, including codes passed on to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types have a name and any other value throws
        // IllegalArgumentException; setRingtone passes it only those three.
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

    private void setRingtone(int posId, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and phone service, which only TYPE_RINGTONE requires. Each failure shows its own
        // long toast, and success hands the item, folder and type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(posId)) {
                    item = playlist.getItem(posId);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // The answer arrives through PlaylistManagerReceiver as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter leads to an expand.
        Intent managerIntent = new Intent("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.action.LOAD", null,
                this, Radio263617_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    private void playTrack(int position) {
        // The index is moved before the service gets the list, so the service starts from this
        // position. The item is read from the adapter. Without an item or a service nothing plays,
        // although the index has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                this.startService(audioServiceIntent);
                // Nulling the title view makes updateNowPlaying write the new track's title.
                trackTitleView = null;
                // When not bound, the play intent itself is used to bind, and onServiceConnected
                // then refreshes the controls.
                if (!audioServiceBound) {
                    bindingInProgress = true;
                    bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Reconciles the cache records of this list's tracks on a background thread, checking each
     * record flagged cached or DOWNLOADED against its file. With a service, queued downloads are
     * re-queued while connected, stale PLAYING or STREAMING records become STOPPED, and the
     * current item gets its live state. The result says whether anything changed, so onPostExecute
     * redraws at most once.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Set before execute(); the task reads the activity's fields from the background thread
         * without locking.
         */
        Radio263617 activity;

        @Override
        protected Object doInBackground(Object[] ignored) {

            boolean changed = false;
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (currentPlaylist != null && cacheService != null) {
                boolean autoDownload = NetworkState.isConnected();
                AudioItem audioItem;
                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    // When another playlist plays, items are compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    int i = 0;
                    // The cancelled flag is checked before each track, so cancel(true) from onStop
                    // stops the scan between items.
                    while (i < trackCount && !isCancelled()) {
                        audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            boolean itemIsOK = false;
                            if (cacheService.contains(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // A cached record is kept only when its file exists; otherwise
                                    // it is marked uncached.
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        itemIsOK = true;
                                    }
                                    if (!itemIsOK) {
                                        cacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        itemIsOK = true;
                                    }
                                    if (itemIsOK) {
                                        cacheService.setCached(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records are re-queued only while connected, and only for
                                // downloadable, non-live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                        ;
                                    } else {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of this playlist becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state its record is
                            // left as it is.
                            if (!playingThisPlaylist || !isCurrentItem) {
                                ;
                            } else if (service.isPlaying()) {
                                cacheService.setState(fromUri, service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (service.isPaused()) {
                                cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a service only the file checks run, and no play states are touched.
                    int trackCount = currentPlaylist.size();
                    int i = 0;
                    while (i < trackCount && !isCancelled()) {
                        audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean itemIsOK = false;
                            if (cacheService.contains(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                boolean itemChangedState = false;
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        itemIsOK = true;
                                    }
                                    if (!itemIsOK) {
                                        cacheService.setCached(fromUri, false);
                                        itemChangedState = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        itemIsOK = true;
                                    }
                                    if (itemIsOK) {
                                        cacheService.setCached(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    itemChangedState = true;
                                }
                                if (itemChangedState) {
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            // A cancelled task never redraws, and an unchanged result skips the redraw.
            if (isCancelled()) return;

            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView recycler = activity.recyclerView;
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The manager reads the list to save from its static current playlist, so it is set before the
     * SAVE service starts.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev513556.app519050.Radio263617.PlaylistManager.action.SAVE", null,
                this, Radio263617_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio263617_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners, and afterwards
     * only swaps the playlist. It then restores the scroll position and handles any pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio263617));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // paused on another playlist. Paused on this playlist, it is left alone, and
                // autoPlayTrackIndex is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (playFirstPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            // playFirstPending is cleared once a list and a service exist, whether or not a track
            // was played.
            playFirstPending = false;
        }
    }
}
