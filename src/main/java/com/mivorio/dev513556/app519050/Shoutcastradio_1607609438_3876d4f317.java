/*
 * Shows a radio playlist and drives playback by sending start intents to a bound AudioService,
 * while a bound AudioCacheService tracks per-item cache state. onCreate either builds the playlist
 * from resource arrays or asks the playlist manager service to load or expand it, and
 * PlaylistManagerReceiver adopts the broadcast result and syncs it with the service. onStart binds
 * both services and registers three local receivers, and onStop releases each of them. Service
 * broadcasts and a one-second progress loop update the controls, but only while the service holds
 * this screen's playlist. The context menu fetches track info, shares a line or starts ringtone
 * permission steps.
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
import android.content.res.AssetManager;
import android.graphics.Color;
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

public class Shoutcastradio_1607609438_3876d4f317 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog mechanism: onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it on every showDialog call. DIALOG_WORKING is the spinner shown
     * while track info is fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WORKING = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Maximum age in milliseconds of a saved playlist file passed to loadPlaylist: 24 × 60 × 60 ×
     * 1000 = 86,400,000, which is one day.
     */
    private static final long ONE_DAY = 86400000L;

    private static boolean firstRunPending = true;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
     * reference after onStop unbinds; most uses check it for null first.
     */
    private AudioService audioService;
    private TrackInfoHolder cacheTask;
    private int toolbarColor;
    /**
     * Index into StationNames that gives the share fallback text. -1 means not chosen yet, and
     * onCreate replaces it with StationNames' default index.
     */
    int stationId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the options menu keeps the refresh item. It is set for expandable playlists and
     * carried across recreation under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    /**
     * Last text written to the track title, kept even when the view is missing. It is saved in the
     * bundle and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * When true, the next service connection, or the next refreshList with a bound service, starts
     * track 0, but only if no autoplay index is pending.
     */
    private boolean resumeFromStart;
    /**
     * True when the playlist comes from the playlist manager service instead of being built in
     * place. It makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service uses it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together with serviceBinding, this keeps bindService from being called twice. onStart binds
     * only when both are false, and onStop unbinds when either is true, which also covers a bind
     * whose callback has not arrived yet.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Holds bindService's result for the cache service. If binding fails it stays false, and the
     * next onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the track-info dialog is meant to be visible. Its OK button and its cancel both
     * clear it, it is saved across recreation, and while it is set onCreate loads the playlist
     * with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Visibility the blink timer gives the time text on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * The refresh action item, set only when the menu keeps that item. While it is null, spinner
     * requests are remembered in progressActionPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean progressActionPending;
    /**
     * Background cache pass started when the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is read from the dialog's scroll view when state
     * is saved and re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog rows. showTrackInfo fills them and the bundle keeps them,
     * so the dialog shows the same text after recreation; a null or empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched or is about to be; non-null means a request is in
     * flight. It is parcelled into the bundle so onCreate can tell that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. onDestroy and the working dialog's cancel listener cancel it, and
     * showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    // written from the stream info task's thread
    volatile String lastBadHtml;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Pending ringtone request carried across the permission dialogs. This field holds the
     * context-menu group (1 ringtone, 2 notification, 3 alarm), and pendingRingtoneType holds the
     * playlist position; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    /**
     * Feature switches for the menus. With these values, share is the only one of the ringtone,
     * notification, alarm and share entries offered, and each handler checks its switch again
     * before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    protected boolean isParentReachable() {
        return ThemeChecker.isReachable(this, "material");
    }

    private static String getEventName() {
        // Gives "radio_event" on every call.
        return "Radio".toLowerCase() + "_event";
    }

    private static MivorioActivity.ParentChecker ThemeChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1607609438_3876d4f317_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main holds the views that onCreate looks up, including the music_controls stub and
        // the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container onCreate used, after the base
        // class runs its delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //region Activity lifecycle

    private Toast toast = null;

    /**
     * Routes taps on the transport and mode buttons by view id. Play, pause and stop act only
     * while a service is held. Previous and next let the service move when it holds this playlist;
     * otherwise they move only the local cursor and redraw the rows, and they show a toast when
     * there is no playlist. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service gets this screen's playlist before the play intent, so the
                // TRACK_INDEX extra indexes into the right list; with no playlist the index falls
                // back to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(audioIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607609438_3876d4f317");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this list, the service makes the move so playback
            // follows it; otherwise only the highlighted row changes and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap then turns on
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
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be different
     * objects. The enum name is then stored under PREF_PLAYLIST_MODE with commit, which writes
     * synchronously, so getShuffleMode reads the new value at once. A null or empty message, which
     * the options menu passes, skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getModePrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is told through its setRepeatMode
     * method. The name is stored under PREF_REPEAT_MODE, where PlaylistManagerReceiver reads it
     * back when a new playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getModePrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast for every mode message, so quick repeated taps replace the visible text
     * instead of queuing one toast per tap.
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
     * Builds the screen in a fixed order. The local broadcast manager comes first, because onStart
     * registers receivers with it. Then the controls stub is inflated, since its buttons exist
     * only afterwards. Then come the list, the saved state, and finally the playlist, which is
     * either built from resource arrays or requested from the playlist manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607609438_3876d4f317_activity_title);

        // The buttons live in radio_controls, so the stub is inflated before they are looked up.
        // With View.NO_ID the inflated root keeps the id from its own
        // layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only after the stub is inflated. A missing button stays null, and
        // the lookups in setPlayPauseVisible try again later.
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
            // Seeks go through seekListener, which reaches the service only while it plays this
            // playlist.
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list that adapter changes never alter its own size, so it does not need to
        // measure itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Set when the bundle holds an item whose info fetch was interrupted. Together with
        // showingTrackInfo, it lowers the playlist age limit below to 0.
        boolean infoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones onSaveInstanceState writes, exactly as spelled there.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes straight to the title view, so the screen shows it before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch. After recreation this branch is
        // skipped, so rotating the screen does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;

        // While the manager service is already loading or expanding, no new request is sent, and
        // its result arrives through PlaylistManagerReceiver. The spinner is shown only for an
        // expansion.
        if (Shoutcastradio_1607609438_3876d4f317_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh create recomputes these flags; after recreation the restored values
                // stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607609438_3876d4f317_track_types, R.array.Shoutcastradio_1607609438_3876d4f317_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean showProgress = Shoutcastradio_1607609438_3876d4f317_PlaylistManager.isExpanding(this);
            if (showProgress) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607609438_3876d4f317_track_types, R.array.Shoutcastradio_1607609438_3876d4f317_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: with the info dialog open or a fetch interrupted, maxAge is 0 instead
                // of ONE_DAY. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
                // the latter leads to expandPlaylist.
                long maxAge = showingTrackInfo || infoPending ? 0 : ONE_DAY;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist is built here from four parallel resource
                // arrays and shown at once, with repeat forced to OFF and shuffle taken from the
                // saved mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1607609438_3876d4f317/radio_playlist_21";
                builder = builder.addTracks(this, R.array.Shoutcastradio_1607609438_3876d4f317_track_files, R.array.Shoutcastradio_1607609438_3876d4f317_track_titles,
                        R.array.Shoutcastradio_1607609438_3876d4f317_track_descriptions, R.array.Shoutcastradio_1607609438_3876d4f317_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded as the display's rotation constant; it stays -1 if no display
            // is returned.
            displayRotation = display.getRotation();
        }

        // White means "use the toolbar theme's text color", which is how applyToolbarColor treats
        // it.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Reconnects what onStop released: the seek bar lookup, the audio service bind, the cache
     * service bind and the three local receivers. It then refreshes the controls from the service
     * reference currently held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // handle audio service lifecycle here
        if (!serviceConnected && !serviceBinding) {
            // serviceBinding is raised before bindService. A repeated onStart therefore does not
            // bind again, and onStop knows to unbind even before the connection callback arrives.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so each start-stop cycle registers each receiver once.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With no service reference yet, this does nothing; the connection callback calls it
        // again.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Saves the list position and playback state on every pause, so restoreListPosition finds them
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Releases what onStart set up. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache pass, unbinds both services, unregisters the
     * receivers, stops the progress loop and the blinking, and drops cached views so the next
     * start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Shoutcastradio_1607609438_3876d4f317_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }
        // The cache pass is cancelled before the cache service is unbound; its loop checks
        // isCancelled before each item and stops there.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Blinking may have left the time text invisible, so it is made visible again for the next
        // return to the screen.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // updateNowPlaying writes the title only while this field is null, so nulling it makes the
        // next update write the service's now-playing text again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Writes the state that onCreate reads back. The dialog scroll offset is taken from the live
     * scroll view only while the dialog is showing; otherwise the key is absent, and onCreate
     * falls back to 0.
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

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the fetch's thread if the fetch is running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED starts a new expansion, SAVED loads the file if it is at
     * most a day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1607609438_3876d4f317_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
     * Turns the playlist manager's broadcasts into screen state. LOADED and EXPANDED both adopt
     * the manager's current playlist, replace its modes with the saved ones, sync it with the
     * service and redraw. LOADED also saves the list back and may restart blinking, while EXPANDED
     * stops the spinner. NOT_LOADED falls back to an expansion, and ERROR stops the spinner only
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean doLoadPlaylist = "com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (doLoadPlaylist) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old local one. It is true when the service has no list or already holds
                // this screen's list, and only then does the new list replace the service's.
                boolean reloadServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from the saved preferences, not from the loaded list. valueOf throws
                // IllegalArgumentException if the stored name matches no constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getModePrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Shoutcastradio_1607609438_3876d4f317_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after the mode override hands the playlist, with these modes,
                    // back to the manager's SAVE action.
                    savePlaylistState();
                    if (reloadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        // If the service has this playlist paused, the time text starts blinking
                        // again, as it would after a Paused broadcast.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED leads to an expansion, which sends the resource array ids to the
                // manager and shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reloadServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getModePrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Shoutcastradio_1607609438_3876d4f317_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    if (reloadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf needs the extra to name a PlaylistStatus constant; any other name
                    // throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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
     * Mirrors the audio service's broadcasts onto the controls. Every broadcast is dropped unless
     * the service holds this screen's playlist, so playback started from another list leaves this
     * screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing a new track: the title comes from the service, the pause button is
                    // shown, blinking stops with the time visible, and the progress resets to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // reset seekbar, current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        setPlayPauseVisible(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time text; Playing
                        // and Preparing stop the blink and leave the text visible.
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it already shows no_track; with a null
                        // status text the title is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that each row is bound again with
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent, and the time text is
                    // updated even when the seek bar is gone.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Otherwise, while the service is stopped
                // and the title shows something other than no_track, the title is blanked, which
                // matches the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". Artist
     * only gives "Song (B)". A remote item then gets " " plus its URL. An untitled item falls back
     * to its URL alone, and a null item to "". A non-empty result is wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() <= 0) {
                text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            } else {
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                // More examples: album "A" with year "1999" gives "Song (A, 1999)", year alone
                // gives "Song (1999)", and with none of the three no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += audioItem.album;
                        if (hasArtist) {
                            text += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    } else {
                        if (hasArtist) {
                            text += audioItem.artist;
                            if (hasYear) {
                                text += ", " + audioItem.year;
                            }
                        } else {
                            if (hasYear) {
                                text += audioItem.year;
                            }
                        }
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    //endregion

    //region Audio service

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls, then reconciles the
        // playlists. A non-empty service list that is the same playlist as this screen's is
        // adopted, so both share one object with its index and state. An empty or missing service
        // list is replaced by this screen's list, and a different non-empty list is left playing.
        // A pending autoplay index, or else a resume from track 0, is then played once.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the binder to be a ServiceBinder; binding this connection to any
            // other kind of binder would throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlistToLoad = audioService.getPlaylist();
                if (playlistToLoad != null && playlistToLoad.size() != 0) {
                    if (playlist.isSamePlaylist(playlistToLoad)) {
                        playlist = playlistToLoad;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistToLoad);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The autoplay index takes precedence over resumeFromStart, and both are cleared
                // once used, so later reconnects do not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
        }

        // Only the flag is cleared, and audioService keeps its last reference. onStop still
        // unbinds, because serviceBinding stays set from onStart.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }

    };

    /**
     * The gate used by the broadcast receiver, setPlayPauseVisible, updateNowPlaying and the seek
     * listener. It is true only when a service is held and its playlist is the same as this
     * screen's by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the playing track.
     * When the service's list no longer matches but is the same playlist, the current index
     * carries over. That is the service's index if the item there is its current item; otherwise
     * it is the current item's position in the new list, found by item, then by URI. Example: a
     * URI playing at index 3 that sits at 5 in the new list gives index 5. A different playlist in
     * the service is left untouched.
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
                    int index = servicePlaylist.getCurrentIndex();
                    // A stale index, either -1 or one whose item is no longer the service's
                    // current item, is recomputed. With no current item it becomes -1, and
                    // isValidIndex then leaves the new list's index alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so the adopted list reports the same
                // state, for example Paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //endregion

    //region Audio cache service

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // switchCache and mergeCache run before the sync task is created, so the task reads
        // entries only after both calls. The task reaches the playlist and service fields through
        // the activity reference set here.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1607609438_3876d4f317_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1607609438_3876d4f317.this;
            cacheSyncTask.execute();
        }

        // A lost connection clears cacheBound, so the next onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    //endregion

    //region Playlist

    private void refreshList() {
        // Attaches the playlist to the list, with a new adapter the first time and a swap
        // afterwards, restores the saved scroll position, and then handles a pending autoplay or
        // resume. Playback starts only if the service is stopped, or paused on another playlist,
        // so opening the screen never restarts a track already playing from this list. Example:
        // with the service paused on this list and autoPlayTrack 2, nothing plays, but the index
        // still resets to -1.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1607609438_3876d4f317));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playlistToLoad = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(playlistToLoad);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumeFromStart) {
                Playlist playlistToLoad = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(playlistToLoad);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method returns without touching resumeFromStart.
                return;
            }
            resumeFromStart = false;
        }
    }

    private void restoreListPosition() {
        // Reads activity-private preferences; the first visible row defaults to 0 when nothing was
        // saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION becomes 0; it is returned when no
            // row is fully visible, for instance when one row is taller than the list or the list
            // is empty.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Playback state and current index go into the same commit as the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607609438_3876d4f317");
    }

    private void playTrack(int position) {
        // The index is set before anything else, so the highlighted row moves even without a
        // service or an adapter.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is taken from the adapter, which holds the same playlist after refreshList;
        // without an adapter nothing is started.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null) {
            if (audioService != null) {
                // The service gets the playlist before the play intent, so TRACK_INDEX refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);

                startService(audioIntent);
                // Clearing the cached view makes updateNowPlaying write the new track's title.
                trackTitleView = null;
                // If the service is not bound, the play intent also binds it, and the connection
                // callback then updates the controls.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }


    /**
     * The playlist reaches the manager through the manager's static current-playlist slot, set
     * before the SAVE intent, which carries only the file name. A PLAYLIST_SAVED broadcast
     * triggers no action here.
     */
    private void savePlaylistState() {
        Intent audioIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1607609438_3876d4f317_PlaylistManager.class);
        audioIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607609438_3876d4f317_playlist.json");
        Shoutcastradio_1607609438_3876d4f317_PlaylistManager.setCurrentPlaylist(playlist);
        startService(audioIntent);
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAge milliseconds. The
     * receiver gets PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1607609438_3876d4f317_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607609438_3876d4f317_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Places an empty playlist shell in the manager's slot, with the same name, source, modes and
     * owner as the list onCreate builds. It then sends the four resource array ids with
     * SAVE_AFTER_EXPANDING set, so the manager can fill the shell and save it. The spinner runs
     * until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607609438_3876d4f317.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1607609438_3876d4f317_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1607609438_3876d4f317/radio_playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1607609438_3876d4f317_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1607609438_3876d4f317_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1607609438_3876d4f317_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1607609438_3876d4f317_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1607609438_3876d4f317_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607609438_3876d4f317_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Resolution order: the saved preference, then the local playlist's mode, then the service's,
     * then SEQUENTIAL. Example: a stored "SHUFFLE" wins even if the playlist says SEQUENTIAL. An
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getModePrefs().getString(PREF_PLAYLIST_MODE, null);
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    //endregion

    //region Refresh progress

    private void stopRefreshAnimation() {
        // Collapsing the action view ends the spinner, and clearing the pending flag keeps
        // onCreateOptionsMenu from starting it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    private void startRefreshAnimation() {
        // With no menu item yet, for example during onCreate, the request is remembered and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    //endregion

    //region Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id. The info dialog's view is kept in trackInfoView so
        // that onPrepareDialog and onSaveInstanceState can reach its fields, and OK and cancel
        // both clear showingTrackInfo. Cancelling the working dialog cancels the fetch and removes
        // the dialog, so the next showDialog builds a new one and onPrepareDialog starts a new
        // fetch.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                        this)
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
                        });
                dialog = dialogBuilder.create();
                break;
            case DIALOG_WORKING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The removal happens only while a fetch is still held; once showTrackInfo
                        // has dropped the task, it removes the dialog itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WORKING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills each row from the trackInfo
     * fields. For the working dialog it starts the fetch for pendingItem, which is why the context
     * menu only needs to show DIALOG_WORKING.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Rows are filled only while showingTrackInfo is set. Each optional row is a
                // heading, a divider line and a text: all three are shown when the text is
                // non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // showTrackInfo sets artist, album and year to empty, so after a fetch these
                    // three rows are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // restore the saved scroll position once the text is laid out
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WORKING:
                // Each branch that starts a fetch stores it in trackInfoTask, so the dialog's
                // cancel listener and onDestroy can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream info by URL, unless the URL equals lastBadHtml; in
                    // that case the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener callback = new Shoutcastradio_1607609438_3876d4f317_DownloadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Shoutcastradio_1607609438_3876d4f317_TrackInfoCallback(this, item);
                        // Assets are opened from the playlist's folder: folder "audio" with URI
                        // "a.mp3" gives "audio/a.mp3". An empty folder uses the URI alone, and
                        // with no playlist the default folder is used.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetFile = item.uri;
                                // add audio folder path if one specified
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor descriptor = assetManager.openFd(assetFile);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException iex) {
                                iex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_WORKING);
                                                    showTrackInfo(item, StreamInfo.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            // Any other item is fetched remotely by its URI.
                            RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the spinner is removed once this call has returned.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WORKING);
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

    /** The track info helpers: the finished task is let go. */
    void cancelTrackInfoTimeout() {
        trackInfoTask = null;
    }

    /** No item is waiting for track info any more. */
    void cancelTrackInfoRequest() {
        pendingItem = null;
    }

    /**
     * Makes the next info dialog start scrolled to the top.
     */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a fetch result, possibly on another thread. The task and pending item are dropped
     * at once, and the UI work is posted to the handler. There the spinner is removed, the dialog
     * fields are rebuilt, and showDialog runs onPrepareDialog to display them.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WORKING);

                            // The comparison is by identity. Only the instance returned by
                            // StreamInfo.empty() counts as empty; any other info object takes the
                            // detailed branch.
                            if (info == null || info == StreamInfo.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String lf = System.getProperty("line.separator");

                                // A non-empty song title is appended under the item title after a
                                // blank line: "Station" and "Song" give "Station", two line
                                // breaks, then "Song".
                                String title = info.getSongTitle();
                                if (title.length() > 0) {
                                    title = item.title + lf + lf + info.getSongTitle();
                                } else {
                                    title = item.title;
                                }
                                trackInfoTitle = title;

                                // The stream-status row lists online or offline, with any non-zero
                                // status counting as online, followed by current and unique
                                // listeners, peak, maximum and bitrate, one per line.
                                String shoutcast = getString(info.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                shoutcast += lf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                                shoutcast += lf + getString(R.string.metadata_peak_listeners, info.peakListeners);
                                shoutcast += lf + getString(R.string.metadata_max_listeners, info.maxListeners);
                                shoutcast += lf + getString(R.string.metadata_bitrate, info.bitrate);
                                trackInfoShoutcast = shoutcast;
                            }
                            // Artist, album and year are blanked so their rows hide; the
                            // description comes from the playlist item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    private boolean isNewHtml(String url) {
        // True for any non-null URL other than lastBadHtml. A null URL is never new, and while
        // lastBadHtml is null every non-null URL is.
        return url != null && !url.equals(lastBadHtml);
    }

    //endregion

    //region Menus

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both keys hold enum names in the getModePrefs file, which setShuffleMode, setRepeatMode,
     * getShuffleMode and the playlist receiver share.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Encodes the row in each entry: the item id is the playlist position and the group id names
     * the action, and onContextItemSelected decodes both. Group 6 (track info) is added only for
     * an existing item. Groups 1 to 4 follow the feature switches, and the ringtone entry also
     * needs a phone radio. With no playlist or an invalid position the menu stays empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneRadio()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 marks an item not created by
        // onCreateContextMenu, and such items go to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent intent = null;
        switch (group) {
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = track;
                        showDialog(DIALOG_WORKING);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneEnabled) {
                    // The sound entries first need write-settings access. Without it, the system
                    // settings screen is requested, and onActivityResult resumes with the stored
                    // group and position.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    int messageId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A non-empty result is wrapped in the listening_to string.
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                // Fallback when the item yields no text: the station name from
                                // StationNames at stationId.
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download then play. The play intent, with index, playlist id, manager
                        // prefix and title, is wrapped in a PendingIntent, and a second
                        // PendingIntent to reload the saved playlist travels inside it. Each
                        // PendingIntent gets its own request code from RequestCodes.next(), so a
                        // later use with different extras does not reuse an earlier one; extras
                        // take no part in PendingIntent matching.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1607609438_3876d4f317_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1607609438_3876d4f317_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1607609438_3876d4f317_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD start intent with AUTOPLAY and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, service);
                            } else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607609438_3876d4f317");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download only; the start intent is used only when the cache service is
                        // not bound.
                        intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound service; without one, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 18: {
                // Resets a row's stored progress to 0. If that row is the service's current track
                // in this playlist, playback is stopped first. The list is redrawn only when
                // something changed.
                boolean dataChanged = false;
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playingThisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        dataChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            dataChanged = true;
                        }
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached copy through the bound service, or through a DELETE start
                // intent when the service is not bound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // The play entries play the row as a tap would. Pause and stop below act only when the
            // row is the service's current track in this playlist.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607609438_3876d4f317");
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playingThisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playingThisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Every call opens the same named file, so modes written by setShuffleMode and setRepeatMode
     * are seen by getShuffleMode and the playlist receiver.
     */
    private SharedPreferences getModePrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When the share action is enabled, the share item is forced into the toolbar with its own
     * icon; otherwise it is removed. The refresh item stays only when refreshNeeded, and a spinner
     * request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        MenuInflater inflater = menuInflater;
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh, goto_current_track, stop and share always report the item as handled; the shuffle
     * items do not, and the repeat items do only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String modeMessage = null;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the re-expansion, which ends in refreshList
                // restoring that saved position.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607609438_3876d4f317");
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String message = "";
                // With a current service track, the text is the service's now-playing line inside
                // listening_to, plus the URI for a remote item: "Song" for a remote item gives
                // listening_to("Song"), a space, then the URI. Otherwise the local current item is
                // formatted by getNowPlayingText. An empty result falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            message = getNowPlayingText(audioItem);
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // A null message sets the mode without showing a toast.
                setShuffleMode(shuffleMode, modeMessage);
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, modeMessage);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one, the item goes to the base class.
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, modeMessage);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, modeMessage);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, modeMessage);
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    //endregion

    //region Ringtone permissions

    private boolean hasPhoneRadio() {
        // Without a TelephonyManager the device is treated as having a radio. PHONE_TYPE_NONE, as
        // on Wi-Fi-only devices, means it has none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasRadio = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasRadio;
    }

    /**
     * Handles only the write-settings screen's result. If access is now granted, the stored group
     * and position go on to the storage permission step; otherwise the pending request is dropped.
     * The result code is not consulted, because canWriteSettings checks the actual state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && pendingRingtoneType != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group (1 ringtone, 2 notification, 3 alarm), as
     * requestRingtonePermission passes it, and the position comes from pendingRingtoneType. An
     * empty grantResults, as for an interrupted request, sets nothing. The pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Below VERSION_CODES.M, WRITE_SETTINGS is granted at install time, so only newer systems are
     * asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * The group and position are stored first, because the answer comes back later through
     * onActivityResult. OK opens the system screen for this package; the negative button, any
     * other button and cancelling all drop the request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        permissionRequestCode = type;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Storage permission step. If the permission is already granted, the sound is set at once and
     * the pending fields are cleared. Otherwise a rationale dialog, when the system asks for one,
     * or a direct request follows, using the group as request code so onRequestPermissionsResult
     * can map it to the sound type.
     */
    private void requestRingtonePermission(final int type, final int position) {
        permissionRequestCode = type;
        pendingRingtoneType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1607609438_3876d4f317.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //endregion

    //region Ringtones

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: storage mounted, playlist present, position valid, item not a live
     * stream, and a phone radio for the ringtone type. The first failure shows its toast and
     * nothing is started, while notification and alarm sounds need no radio. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position)
                    ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names, and any other type throws
     * IllegalArgumentException. Within this activity, only these three types are ever passed in.
     */
    private String getRingtoneTypeName(int type) {
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
        }
        if (id != -1) {
            return getString(id);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    //endregion

    //region UI support

    private int themeColor = 0xdfffffff;
    /**
     * Both colors start as 0xdfffffff, white at alpha 0xdf out of 0xff, until applyToolbarColor
     * replaces them.
     */
    private int accentColor = 0xdfffffff;

    /**
     * A white swatch is ignored for the background. Any other color becomes toolbarColor and
     * paints the music_controls view, if one is found. The text color is applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * White is a sentinel meaning "use the toolbar theme's text color"; if no toolbar theme is
     * set, themeColor keeps its previous value. Any other color is used as given.
     */
    private void applyToolbarColor(int color) {
        if (color == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // The accent defaults to the text color and is derived from the toolbar theme when one is
        // set.
        accentColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView button;
        TextView text;

        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            // SRC_IN replaces the icon's color while keeping its shape, so play, pause and stop
            // all take the text color.
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved bundle still carries the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up once and keeps it in currentTimeView, which the blink timer, onStop and
     * the progress loop also use.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Pause is shown and play hidden only when the argument is true and the service holds this
     * playlist; in every other case play is shown and pause hidden. Example: a Playing broadcast
     * passes true and shows pause, while Paused and Stopped pass false and show play. The stop
     * button is not touched.
     */
    private void setPlayPauseVisible(boolean showingPlay) {
        boolean showingStop = showingPlay && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Each tick toggles the time text between visible and invisible while playback is paused.
     * Callers that stop the timer set the text visible again, since the last tick may have hidden
     * it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                TextView text = currentTimeView;
                int visibilityValue = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                text.setVisibility(visibilityValue);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as those in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // The seek listener reaches the service only while it plays this playlist; otherwise it
        // gets null.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    private Runnable progressRunnable = new Runnable() {
        // Reads the service's position and reposts itself 1000 ms later only while playing, so
        // pausing or stopping ends the loop. A position of -1 shows 0:00. The loop is posted on
        // the seek bar when there is one, and on the time view otherwise.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the controls from the service, but only while it holds this playlist. The title is
     * written only when trackTitleView is null, which is why onStop and playTrack clear it.
     * setCurrentTimeText runs first and caches the time view, so the progress loop has a view to
     * post on, and any earlier post is removed first so only one loop runs.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                boolean isPrepared = audioService.hasCurrentTrack();
                if (isPrepared) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                boolean showingPlay = audioService.isPlaying();
                setPlayPauseVisible(showingPlay);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the player is doing, and returns whether any entry changed. The activity field
     * must be set before execute. onPostExecute redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1607609438_3876d4f317 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * doInBackground always returns a boolean, so unboxing the result never meets null.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] subcategories) {
            boolean changed = false;
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (currentPlaylist == null || cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // Queued downloads are submitted again only while NetworkState reports a
                // connection.
                boolean downloadingAllowed = NetworkState.isConnected();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // When another playlist is playing, the empty item stands in for the current
                    // one, so no row matches it.
                    AudioItem nowPlayingItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.matches(nowPlayingItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // Example: an entry flagged as cached whose file is gone, or that
                                // has no file name, loses the flag.
                                if (cacheItem.cached) {
                                    // An entry counts as stored only while its file exists.
                                    boolean cacheHasContent =
                                            cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheHasContent) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not flagged as cached is settled either
                                    // way: it is flagged if its file exists and reset to NONE if
                                    // not, and both count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheHasContent =
                                                cacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (cacheHasContent) {
                                            cacheService.setCached(url, true);
                                        } else {
                                            cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!itemIsCurrent || !playingThisPlaylist) {
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes STREAMING or PLAYING from the player, or
                            // PAUSED; a stopped player leaves its state unchanged.
                            if (itemIsCurrent && playingThisPlaylist) {
                                if (player.isPlaying()) {
                                    CacheItem.CacheState state = player.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setState(url, state);
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and no play states are
                    // changed.
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean cacheHasContent =
                                            cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheHasContent) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheHasContent =
                                                cacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && new File(cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (cacheHasContent) {
                                            cacheService.setCached(url, true);
                                        } else {
                                            cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

    }

    //endregion

}
