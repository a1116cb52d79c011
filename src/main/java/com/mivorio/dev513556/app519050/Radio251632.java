/*
 * Runs a radio screen: a RecyclerView of the station's tracks with play, pause and stop controls,
 * where playback goes to a bound AudioService and downloads go to a bound AudioCacheService.
 * onStart binds both services and registers local receivers for player, ringtone and playlist
 * broadcasts, and onStop saves, unbinds and unregisters them. The playlist is either built in
 * place from resource arrays or delivered by Radio251632_PlaylistManager broadcasts, and it
 * reaches the player when the player holds no playlist or the same one. Player broadcasts update
 * the seek bar, time, buttons and paused blinking only while the player's playlist is this one.
 * Context menu groups, keyed by track index, run the ringtone, share, track info and download
 * actions.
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
 * Activity that is the click listener for its own control buttons and the item-click and
 * context-menu listener for its PlaylistAdapter. It mirrors the AudioService state whenever that
 * service holds this screen's playlist.
 */
public class Radio251632 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean listEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Layout inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in dialog 2. showTrackInfo fills them, or onCreate
     * restores them, and onPrepareDialog reads them. onSaveInstanceState writes them under
     * matching keys so the dialog shows the same text after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Context menu group 6 sets it and onPrepareDialog(3)
     * uses it. showTrackInfo, a cancelled progress dialog and onDestroy clear it. It is saved as a
     * parcelable, so a restart with a fetch in progress opens the info path again.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch (stream, asset or remote), kept so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    TrackInfoTask assetTask;
    /**
     * A stream uri equal to this value counts as already known to isNewHtml, so onPrepareDialog
     * shows empty stream info instead of starting a fetch for it. It is restored from the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays call for PlaylistManager expansion rather than an
     * in-place build. onRestart reloads the playlist and onStop saves it only when this is true.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once both the playlist and the
     * service are present. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean wasRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded while a playlist expansion runs. It is null
     * before the menu is created or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction request made before the menu item existed, so
     * onCreateOptionsMenu can expand the item once it is created. It is saved across restarts.
     */
    private boolean refreshActionReady;
    /**
     * Whether the refresh menu item is kept. It is true for an expandable playlist and saved
     * across restarts.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate picks the default index from StationNames. The share actions use it
     * to look up the station name when they have no better text.
     */
    int toolbarTheme = -1;
    /**
     * Pending ringtone action while permissions are requested: 1 ringtone, 2 notification, 3
     * alarm. The same number is the storage permission request code, and -1 means nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the track index of the pending ringtone action, paired with
     * pendingPermissionRequest. -1 means none.
     */
    private int pendingRingtoneType = -1;
    private TrackInfoHolder serviceHandle;
    /**
     * View references are looked up lazily on first use. onStop drops trackTitleView and seekBar
     * so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Most player actions do nothing
     * while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set as soon as a bind is issued, so onStart does not bind twice while a connection is still
     * pending. onStop also unbinds when only this flag is set.
     */
    private boolean bindRequested;
    /**
     * These flags gate which context menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again. The constructor starts ringtone, notification and
     * alarm off and both share flags on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * Flipped on each blinker tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Used to run the track info display and the error toasts on the thread that constructed the
     * activity.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played at most
     * once, by whichever of onServiceConnected and refreshPlaylistAdapter first has both a
     * playlist and the service.
     */
    private int autoPlayTrack;

    /**
     * Binds the screen to the player. On connect it takes the service out of the ServiceBinder,
     * syncs the controls, and settles which playlist the player holds before running any pending
     * autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service reconnected while paused on this playlist gets the same blinking time a
            // Paused broadcast would start.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist oldPlaylist = audioService.getPlaylist();

                // An empty player adopts this playlist. Player type 3 is the value this activity
                // passes each time it hands the player a playlist or a play request.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // there's no playlist yet in the audio service
                    // so set up a new one
                    //
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {

                    // audio service has a playlist

                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        // the old playlist is the same - replace it
                        // with the new one and refresh the adapter with
                        // the new playlist
                        playlist = oldPlaylist;
                        // After adopting the player's instance, the adapter rows show the player's
                        // current index and state instead of those of the copy loaded here.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit track index wins over a pending autoplay, and both are cleared so
                // the play runs only once. For example, launching with AutoPlayTrack 4 calls
                // playTrack(4) and resets the field to -1. With no playlist yet,
                // refreshPlaylistAdapter does this later.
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

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds to the cache service. On connect it switches the service to the shared cache file,
     * merges this screen's own cache file into it, and then starts the sync task so the scan sees
     * the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio251632_cache.dat");
            cacheTask = new CacheSyncTask();
            // The owner has to be set before execute, because doInBackground reads the playlist
            // and the services through it.
            cacheTask.owner = Radio251632.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            serviceHandle = null;
        }
    };
    /**
     * Toggles the time text on each tick. The Paused handling starts it, and every other state
     * stops it and forces the text visible, so the time never stays hidden after playback resumes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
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
        // Hands over the player only while it holds this playlist. Otherwise it returns null, so
        // dragging this screen's bar cannot seek a track from another playlist.
        @Override
        AudioService getAudioService() {
            return isPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * Refreshes the seek bar and time from the player's position. It posts itself again after 1000
     * ms only while the player is playing, so the chain ends by itself after a pause or stop.
     * updatePlaybackUi starts it and onStop removes it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // we have a seek bar
                    // so get the elapsed time and set
                    // the position of it on the seek bar
                    int position;
                    position = audioService.getPosition();
                    // A position of -1 means the player has none, and 0:00 is shown; any other
                    // value goes through TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar here and on the time view in the
                    // branch below, whichever view exists.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // no seek bar
                    // so just display the current time
                    int position;
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * One Toast is created and reused, so a new message replaces the text of the toast already
     * showing.
     */
    private Toast toast = null;
    private int toolbarSwatchColor;
    /**
     * Defaults for the control tint until applyThemeColor works them out from the theme or the
     * toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * The text last passed to setTrackTitle, kept even when the view is missing. It is saved for
     * restarts, and compared with the no_track string to decide whether stop events clear the
     * title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    public Radio251632()
    {
        // new Handler() binds to the Looper of the constructing thread, which for an activity the
        // framework creates is the main thread.
        handler = new Handler();
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        rotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds share text for a track inside R.string.listening_to. A title with details becomes
     * "Song (Artist, Album, 2001)", and with only a year "Song (2001)". Titled web links get a
     * space and the uri appended. With no title the uri alone is used, and with neither the
     * result is empty.
     */
    private String describeTrack(AudioItem track)
    {
        String trackTitle = "";

        if (track != null) {

            String title;
            String artist;
            String album;
            String year;
            boolean haveArtist;
            boolean haveAlbum;
            boolean haveYear;

            title = track.title;
            if (title != null && title.length() > 0) {
                artist = track.artist;
                album = track.album;
                year = track.year;
                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String artistFragment = title + " (";
                    // The artist leads, followed by album and year, each after ", ". With no
                    // artist the album leads, so an album and a year give "Song (Album, 2001)".
                    if (haveArtist) {
                        artistFragment += artist;
                        if (haveAlbum) {
                            artistFragment += ", " + album;
                        }
                        if (haveYear) {
                            artistFragment += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            artistFragment += album;
                            if (haveYear) {
                                artistFragment += ", " + year;
                            }
                        } else if (haveYear) {
                            artistFragment += year;
                        }
                    }
                    artistFragment += ")";
                    title = artistFragment;
                }

                if (track.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }

                trackTitle = title;

            } else {
                // With no title, the uri stands alone, and only when it is non-empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }

        // An empty string lets both share paths detect that there was nothing to describe and fall
        // back to the station name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Runs ringtone action type 1, 2 or 3 on the track at trackIndex once write access to external
     * storage is held. Without it, the action and track are stored as pending and the permission
     * is requested with the type as its request code, either at once or after a rationale dialog.
     * onRequestPermissionsResult then finishes the action.
     */
    private void setMediaWithPermission(int type, int trackIndex)
    {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // These are stored on both branches below, so the permission result can find the track
            // whether or not a rationale is shown.
            pendingPermissionRequest = type;
            pendingRingtoneType = trackIndex;

            // we don't have permission to write to
            // external storage - so request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // the user refused permission last time
                // show a permission rationale to decide whether
                // to ask again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored action type, matching
                                        // cases 1 to 3 in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio251632.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    // Declining or dismissing the rationale drops the pending
                                    // action, because no permission result will arrive to finish
                                    // it.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than 1 to 3 do nothing here, but the pending state is still cleared
            // below.
            switch (type) {
                case 1: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load this station's saved JSON playlist no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. Callers pass 24*60*60*1000 = 86,400,000 ms, one day, or 0 when
     * reopening the track info dialog.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.action.LOAD",
                null, this, Radio251632_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251632_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends an info fetch and shows dialog 2. The finished task and pending track are cleared
     * first, and the dialog work is posted to the handler's thread, where it removes the progress
     * dialog, fills the trackInfo fields and calls showDialog(2). onPrepareDialog then fills the
     * views.
     */
    void showTrackInfo(final AudioItem track,
                               final StreamInfo streamInfo)
    {
        assetTask = null;
        pendingTrack = null;

        // display it
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // remove the progress dialog
                    removeDialog(3);
                    String description = "";
                    // StreamInfo.empty() is compared by reference, so only that shared instance,
                    // or null, counts as having no stream data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A known song title is added under the station title after a blank line,
                        // so "Jazz FM" with song "Tune" becomes "Jazz FM", a blank line, then
                        // "Tune".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? track.title
                                + newline
                                + newline
                                + streamInfo.getSongTitle()
                                : track.title;
                        // The stream summary is one line each for online/offline (a non-zero
                        // status counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        description = getString(streamInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // stream and fetched info alike.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new info display starts scrolled to the top. Only a restored dialog reuses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // show the track info dialog
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * The track info helpers take the list's context menu away while the dialog is swapped and
     * give it back before the info dialog shows.
     */
    void registerPlaylistContextMenu()
    {
        if (recyclerView != null) {
            registerForContextMenu(recyclerView);
        }
    }

    void unregisterPlaylistContextMenu()
    {
        if (recyclerView != null) {
            unregisterForContextMenu(recyclerView);
        }
    }

    void sendTrackInfoAnalytic()
    {
        Analytics.logEvent("Radio", "Track Info", "Radio251632");
    }

    /**
     * Applies a shuffle mode to this playlist and to the player's playlist, then stores its name
     * under "PLAYLIST_MODE", where getDefaultPlaylistMode reads it back. A null or empty message
     * shows no toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so a getDefaultPlaylistMode call straight after
                // this sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistMode but for repeat. The "REPEAT_MODE" value written here is what
     * PlaylistManagerReceiver applies to every playlist it installs.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Both buttons share one listener, which tells them apart by the button constant. The cancel
     * listener covers back and outside touches, which click no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the player is playing this playlist; in every other case
     * the play button shows. Both views are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean mine = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }

        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // A null uri counts as not new, so no fetch is started for it.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending action and offers the system write-settings screen for this package. That
     * screen returns with request code 50, and onActivityResult checks the grant and continues
     * into setMediaWithPermission, which then deals with the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int ringtoneType)
    {
        pendingPermissionRequest = type;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent;

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the player, keeping the player's current track. Callers assign the
     * playlist field just before calling, so matches compares the player's list with this same
     * list, and then only the playback state is copied. A different list that is not the same
     * playlist leaves the player unchanged. Otherwise the current index is carried over, searched
     * by instance and then by uri when needed.
     */
    private void setTrackInfoAndPlayer(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentTrackId = oldPlaylist.getCurrentIndex();
                    AudioItem currentItem;

                    // The player's current track is searched for in the new list when the old list
                    // has no current index or its current item differs from what the player plays.
                    // For example, if the old list is at index 2 but the player's uri now sits at
                    // index 5, the new list's current index becomes 5.
                    if (currentTrackId == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentTrackId),
                            audioService.getCurrentItem())) {

                        // the playlist has no current track, or the track
                        // being played doesn't match the one in the
                        // current playlist
                        //
                        // look for the current track playing in the
                        // new playlist - first by instance, then
                        // by its uri
                        //
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackId = newPlaylist.indexOf(currentItem);
                            if (currentTrackId == -1) {
                                currentTrackId = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackId = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1 when the track was
                    // not found, leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(currentTrackId)) {
                        newPlaylist.setCurrentIndex(currentTrackId);
                    }
                }
                // The new list inherits the player's state, so the rows show it playing or paused
                // before any broadcast arrives.
                newPlaylist.playbackState = audioService.getState();
            }

            // set the playlist on the service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(final String message)
    {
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
     * Tints the play, pause and stop icons and the title and time text. A swatch of -1 means the
     * color comes from the toolbar theme's text color; any other value is used as given. If the
     * theme attribute is missing and the swatch is -1, primaryColor keeps its previous value.
     */
    private void applyThemeColor(int swatchColor)
    {
        int attr;

        if (swatchColor == -1) {
            attr = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (attr != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        // The secondary color starts equal to the primary one and becomes the theme's accent only
        // when the toolbar theme attribute exists.
        secondaryColor = primaryColor;
        attr = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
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
     * Checks, in order, mounted external storage, a playlist, a valid index and a track that is
     * not a live stream. It then starts SetRingtoneService with the track, the playlist folder and
     * the RingtoneManager type. Each failed check shows its own long toast, and
     * SetRingtoneReceiver gets the service's result.
     */
    private void setRingtoneOrSound(int trackIndex, int type)
    {
        AudioItem track;

        if (isExternalStorageMounted()) {

            // we have external storage - continue
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // can't handle live streams
                        // so show a message
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are set on any device.
                        if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent;
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int playPosition)
    {
        // handle item click
        // higher level views like images
        // are handled by the adapter

        if (playPosition >= 0) {
            // Clicks on negative positions are ignored, and any other position plays that track
            // and logs a play event.
            playTrack(playPosition);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio251632");
        }
    }

    /**
     * Builds the long-press menu for one row. The item id is the track index, which
     * onContextItemSelected reads back through getItemId, and the group id picks the action. An
     * invalid index adds nothing at all, while a row with a null track still gets the enabled
     * actions under a generic header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackId)
    {
        // handle context menu showing
        AudioItem track;

        if (playlist != null && playlist.isValidIndex(trackId)) {
            track = playlist.getItem(trackId);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // group 6: track details
                menu.add(6, trackId,
                        0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same rule setRingtoneOrSound
            // applies.
            if (ringtoneEnabled) {
                if (hasPhoneRadio()) {
                    // group 1: set as ringtone
                    menu.add(1, trackId,
                            0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                // group 2: set as notification sound
                menu.add(2, trackId,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // group 3: set as alarm sound
                menu.add(3, trackId,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // group 4: share
                menu.add(4, trackId,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives SetRingtoneService results. Both actions are recognized, and neither changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone set - nothing to do
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
                // ringtone could not be set - nothing to do
            }
        }
    }

    /**
     * Installs playlists delivered by the PlaylistManager service. Loaded and expanded playlists
     * get the saved repeat mode and the default shuffle mode, pass through setTrackInfoAndPlayer
     * and refresh the rows. NOT_LOADED starts an expansion from resources, and an ERROR_EXPANDING
     * status collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String statusString;

            if ("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The decision to hand the list to the player is taken before the playlist field
                // is replaced. It compares the player's list with the list shown until now, so a
                // player that was following this screen also gets the new list.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    updateService = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
                }

                // Every loaded or expanded list starts with the saved repeat mode, else off, and
                // the default shuffle mode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist newPlaylist = Radio251632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setTrackInfoAndPlayer(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is written back through the manager right away;
                    // the expanded branch below skips this because the expand request already asks
                    // the manager to save.
                    savePlaylist();
                    if (updateService) {
                        // updateService can only be true when audioService was non-null above, so
                        // this dereference has a service to use.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As on connect, a player that is paused on this playlist resumes the blinking
                    // time.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // playlist not loaded
                // expand it from resources
                loadPlaylistFromResources();

            } else if ("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    updateService = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist newPlaylist = Radio251632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setTrackInfoAndPlayer(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh action collapses even if getCurrentPlaylist returned nothing,
                // because the expansion has finished either way.
                hideRefreshAction();

            } else if ("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // playlist saved - nothing to do

            } else if ("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the extra to name a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts and ignores every one of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // cache events are not processed
        }
    }

    /**
     * Mirrors player broadcasts on this screen. Every broadcast is dropped while the player holds
     * another playlist, so playback started elsewhere does not move this screen's controls. State
     * changes reset or resume the seek bar, time, buttons and blinking. Position, now-playing text
     * and error broadcasts set the bar, time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String stateString;
            String nowPlayingText;


            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {

                stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            // cache the seek bar
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // reset the seek bar
                            seekBar.setProgress(0);
                        }
                        // reset the playing time text
                        setTimeText("0:00");

                        // display a play button
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Stopping blanks the title unless it already shows the no_track text; for
                        // example "Song A" becomes "", while "no track" stays.
                        if (statusText != null
                                &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // updatePlaybackUi also restarts the one-second progress ticker, which
                        // pause and stop let run out.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // A track being prepared shows its now-playing text and the pause button right
                    // away, with the bar and time reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so the adapter's per-track indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {

                int seekPosition;

                // Both branches read the SEEK_POSITION extra, 0 when absent; only the seek bar
                // update depends on the bar existing.
                if (seekBar != null) {
                    // we have a seek bar
                    //
                    seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    // set the progress on the seek bar

                    seekBar.setProgress(seekPosition);

                    // show the time as text
                    //
                    setTimeText(TimeFormatter.format(seekPosition));

                } else {
                    // we have no seek bar
                    // so display the time as text only
                    //
                    seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text arriving while stopped
                // blanks the title, unless the title currently shows no_track, in which case the
                // new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState()
                            == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);


            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {

                // track changed - nothing to do

            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {

                // An error message, when present, replaces the title text; the controls are left
                // as they are.
                stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (stateString != null) {
                    setTrackTitle(stateString);
                }
            }
        }
    }

    /**
     * Background pass, run after the cache binds, that makes cache entries agree with the files on
     * disk and with the player. It reads the owner's playlist and services from the worker thread
     * and returns a Boolean saying whether any entry changed, so onPostExecute can redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; every field this task reads comes through it.
         */
        Radio251632 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean requiresUpdate = false;
            final Playlist currentPlaylist = owner.playlist;
            final AudioCacheService cache = owner.audioCacheService;
            // Without both a playlist and a cache service nothing is checked, and the result stays
            // false.
            if (currentPlaylist != null && cache != null) {

                // canDownload gates resuming queued downloads.
                boolean wifi = NetworkState.isWifi();

                int count;
                AudioItem activeItem;
                int i;
                AudioItem track;

                final AudioService service = owner.audioService;
                if (service != null) {
                    // Only when the player holds this playlist is a track compared with the
                    // player's current item; otherwise it is compared with AudioItem.empty().
                    boolean playlistIsPlaying = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    boolean itemIsPlaying;
                    if (playlistIsPlaying) {
                        activeItem = service.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }
                    count = currentPlaylist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop stops it
                    // between tracks.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url;
                            url = track.uri;
                            itemIsPlaying = track.matches(activeItem);
                            if (cache.contains(url)) {
                                CacheItem cacheItem;
                                cacheItem = cache.getCacheItem(url);
                                // A cached mark is dropped when the entry has no file name or
                                // getCachePath's file is missing. For example, an entry for file
                                // "a.mp3" that was deleted from disk ends up not cached.
                                if (cacheItem.cached) {
                                    // the file is marked as cached
                                    // see if the cached file can still be found
                                    boolean repairNeeded = cache == null
                                            ||
                                            cacheItem.fileName == null
                                            ||
                                            cacheItem.fileName.length() == 0
                                            ||
                                            !new File(cache.getCachePath(cacheItem.fileName))
                                                    .exists();
                                    // An entry marked cached is unmarked when it has no file name,
                                    // or when its file is gone.
                                    if (repairNeeded) {
                                        cache.setCached(url, false);
                                        requiresUpdate = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not marked cached is resolved either way.
                                    // It is marked cached if its file exists, and reset to NONE
                                    // otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // the file claims to be cached
                                        // see if we can find the cached file
                                        boolean repairNeeded = cache == null
                                                ||
                                                cacheItem.fileName == null
                                                ||
                                                cacheItem.fileName.length() == 0
                                                ||
                                                !new File(cache.getCachePath(cacheItem.fileName))
                                                        .exists();

                                        if (repairNeeded) {
                                            // the file can't be found
                                            // update the cache item
                                            cache.setState(url, CacheItem.CacheState.NONE);
                                        } else {
                                            // Whichever way the DOWNLOADED entry is resolved, the
                                            // rows need a redraw.
                                            cache.setCached(url, true);
                                        }
                                        requiresUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only on wifi, and only for
                                // downloadable tracks that are not live streams.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    // there's a pending request
                                    // to download a file
                                    // which can now proceed
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.queueDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        ||
                                        state == CacheItem.CacheState.STREAMING) {

                                    // An entry left marked as playing or streaming, while another
                                    // track or playlist is active, is set to STOPPED.
                                    if (!playlistIsPlaying || !itemIsPlaying) {
                                        // this item is not playing but is
                                        // listed as such
                                        //
                                        cache.setState(url,
                                                CacheItem.CacheState.STOPPED);
                                        requiresUpdate = true;
                                    }
                                }
                            }
                            // check the current playing track and update its
                            // status
                            if (playlistIsPlaying && itemIsPlaying) {
                                CacheItem.CacheState newState;

                                // The active track's entry is set to STREAMING, PLAYING or PAUSED
                                // to match the player. In any other player state, continue leaves
                                // the entry as it is and does not mark a change.
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (service.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                }
                                cache.setState(url, newState);
                                requiresUpdate = true;
                            }
                        }
                    }
                } else {
                    // there's no audio service
                    // so scan the cached items
                    // and check that all cached files exist
                    count = currentPlaylist.size();
                    // With no player bound, only the file checks run; play states are left alone.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url;
                            url = track.uri;
                            if (cache.contains(url)) {
                                CacheItem cacheItem;
                                cacheItem = cache.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // the file is marked as cached
                                    // see if the cached file can still be found
                                    boolean repairNeeded = cache == null
                                            ||
                                            cacheItem.fileName == null
                                            ||
                                            cacheItem.fileName.length() == 0
                                            ||
                                            !new File(cache.getCachePath(cacheItem.fileName))
                                                    .exists();
                                    if (repairNeeded) {
                                        cache.setCached(url, false);
                                        requiresUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // the file claims to be cached
                                        // see if we can find the cached file
                                        boolean repairNeeded = cache == null
                                                ||
                                                cacheItem.fileName == null
                                                ||
                                                cacheItem.fileName.length() == 0
                                                ||
                                                !new File(cache.getCachePath(cacheItem.fileName))
                                                        .exists();

                                        if (repairNeeded) {
                                            // the file can't be found
                                            // update the cache item
                                            cache.setState(url, CacheItem.CacheState.NONE);
                                        } else {
                                            cache.setCached(url, true);
                                        }
                                        requiresUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // nothing to check without the cache service
                if (owner.playlist != null) {
                    if (owner.audioCacheService != null) {

                    }
                }
            }

            // Autoboxed to the Boolean that onPostExecute unboxes.
            return requiresUpdate;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean requiresUpdate = (Boolean) result;

            // A task cancelled by onStop does not touch the list.
            if (!isCancelled()) {
                if (requiresUpdate && owner.recyclerView != null) {
                    // we may have had to change the status
                    // of one or more items
                    // so update the recycler view
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio251632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen started with request code 50. If writing
     * is now allowed, the stored ringtone action goes on to the storage permission step; otherwise
     * it is dropped. Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both parts must still be set, because a result can arrive after the pending
                    // action was cleared elsewhere.
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        setMediaWithPermission(pendingPermissionRequest,
                                pendingRingtoneType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sends play, pause and stop to the player, steps tracks, and cycles the shuffle and repeat
     * modes for the controls and indicators. Previous and next go to the player only while it
     * holds this playlist; otherwise they move this playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View target)
    {
        if (target != null) {

            Intent intent = null;

            switch (target.getId()) {

                case R.id.play: {
                    // send a play action to the player service

                    if (audioService != null) {
                        // The player is given this playlist before the play request, so pressing
                        // play on this screen takes playback over from another playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                        // The index sent is this playlist's current one, which can be -1 when none
                        // is current, or 0 when there is no playlist at all.
                        int trackNumber = 0;
                        if (playlist != null) {
                            trackNumber = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                trackNumber);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                                3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio251632");
                    }
                    break;
                }

                case R.id.pause: {
                    // send a pause action to the player service

                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    // send a stop action to the player service

                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // send a previous track action to the player service
                    if (isPlaylistPlaying()) {
                        // isPlaylistPlaying returned true, so audioService is non-null here.
                        intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                    }
                    break;
                }

                case R.id.next: {
                    // send a next track action to the player service
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // toggle shuffle

                    Playlist.ShuffleMode mode = getDefaultPlaylistMode();
                    // The toggle reads the saved preference first through getDefaultPlaylistMode.
                    // For example, a saved SEQUENTIAL switches to SHUFFLE and shows the shuffle-on
                    // toast.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));

                    } else {

                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));

                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode;

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a missing
                    // playlist or mode counts as OFF.
                    repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        default:
                            break;
                    }

                    break;
                }

                default: {
                    // take no action
                    break;
                }
            }
        }
    }

    /**
     * Runs the long-press action for one track. The item id is the track index, and the group id
     * picks the action: ringtone kinds, share, track info, play, pause, stop, progress reset,
     * download and delete. Unknown groups, and items without an id, go to the superclass. Handled
     * groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // handle menu activity here
        // higher level views like images
        // are handled by the adapter

        AudioItem track;
        Intent intent = null;

        int trackId = item.getItemId();
        if (trackId == -1) {
            // no id provided - so return the default handling
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateContextMenu, and each action checks its enable
        // flag again.
        switch (item.getGroupId()) {

            case 1: {
                // set as ringtone

                if (ringtoneEnabled) {
                    // The ringtone kinds first need write-settings access on API 23 and later,
                    // then storage access inside setMediaWithPermission.
                    if (canWriteSettings()) {
                        setMediaWithPermission(1, trackId);
                    } else {
                        requestWriteSettingsPermission(1, trackId);
                    }
                }
                break;
            }

            case 2: {
                // set as notification sound

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(2, trackId);
                    } else {
                        requestWriteSettingsPermission(2, trackId);
                    }
                }
                break;
            }

            case 3: {
                // set as alarm sound

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(3, trackId);
                    } else {
                        requestWriteSettingsPermission(3, trackId);
                    }
                }
                break;
            }

            case 4: {
                // share

                if (shareEnabled) {

                    if (playlist != null) {
                        track = playlist.getItem(trackId);
                        if (track != null) {

                            String title;
                            title = describeTrack(track);
                            // When describeTrack has nothing to say, the share text names the
                            // station from toolbarTheme instead.
                            if (title.length() == 0) {
                                // fall back to default text
                                title = getString(
                                        R.string.listening_to,
                                        StationNames.getName(
                                                this,
                                                toolbarTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            case 6: {
                // show track details

                if (playlist != null) {
                    track = playlist.getItem(trackId);
                    if (track != null) {
                        // Only the pending track is set here. showDialog(3) brings up the progress
                        // dialog, and onPrepareDialog starts the fetch that ends in showTrackInfo.
                        pendingTrack = track;
                        // show the progress dialog while the info is fetched
                        showDialog(3);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // play a track
                playTrack(trackId);

                // send an analytics event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251632");
                break;
            }

            // Pause and stop act only when the player holds this playlist and the chosen row is
            // its current track, so they never stop another playlist's playback.
            case 16: {
                // pause the currently playing track
                if (audioService != null && playlist != null) {
                    Playlist current = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(current)
                            && playlist.isCurrentIndex(trackId)) {
                        // item selected is the same and has been selected
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                // stop the currently playing track
                if (audioService != null && playlist != null) {
                    Playlist current = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(current)
                            && playlist.isCurrentIndex(trackId)) {
                        // item selected is the same and has been selected
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Resets the stored progress to 0. If the row is the current track of the player's
            // playlist, playback is stopped first. Any other row is reset only when the cache
            // service is bound.
            case 18: {
                // reset time on current track
                if (audioService != null && playlist != null) {
                    Playlist current = audioService.getPlaylist();
                    boolean doUpdate = false;
                    if (playlist.isSamePlaylist(current)
                            && playlist.isCurrentIndex(trackId)) {
                        // item selected is the same and has been selected
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackId), 0);
                        }
                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackId), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 12: {
                // download a track
                if (playlist != null) {
                    track = playlist.getItem(trackId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with autoplay off.
                        if (audioCacheService != null) {
                            // we are connected to the audio
                            // cache service so just send a message
                            // to it via the appropriate method
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            // send a message to the cache service
                            // starting the service if required
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);

                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Downloads the track and plays it when the download finishes. A PLAY intent for
            // AudioService carries the track index, player type 3, playlist id, manager action
            // prefix, optional title and a pending intent that reloads the saved playlist file. It
            // is wrapped in a PendingIntent that the cache service fires after the download.
            case 11: {
                // download a track and play it when done
                if (playlist != null) {
                    track = playlist.getItem(trackId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the reload and autoplay intents are kept apart rather than matched to
                        // one another.
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        String trackTitle = track.title;

                        // the intent that kicks off playback
                        //
                        intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                trackId);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                                3);
                        if (cachePlaylist != null) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
                                    cachePlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251632_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE",
                                    trackTitle);
                        }
                        Intent load = Radio251632_PlaylistManager.createLoadIntent(this,
                                "Radio251632_playlist.json");
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), load, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);

                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // we are connected to the audio
                                // cache service so just send a message
                                // to it via the appropriate method
                                audioCacheService.download(track.uri,
                                        false,
                                        true,
                                        autoplayIntent);
                            } else {
                                // send a message to the cache service
                                // starting the service if required
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            // send an analytics event
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio251632");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it the entry is
            // ignored.
            case 13: {
                // stop a download
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(trackId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 19: {
                // delete a cached track
                if (playlist != null) {
                    track = playlist.getItem(trackId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            // send a message to the cache service
                            // starting the service if required
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Inflates the controls into their stub, wires the buttons, seek bar and list, and restores
     * dialog and refresh state. It then picks the playlist source. If the manager is idle, an
     * expandable playlist is loaded from its saved file, and any other playlist is built here from
     * the resource arrays. If the manager is busy, its broadcasts will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Radio251632_activity_title);

        // inflate the control layout
        //
        ViewStub viewStub;
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id it declares.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // cache the play button
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            // cache the pause button
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            // cache the stop button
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = StationNames.getDefaultIndex(this);
        }

        boolean expand = false;

        if (savedInstanceState != null) {
            expand = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = expand;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track also counts as reopening the info dialog, which makes the
            // saved playlist load with a maximum age of 0.
            if (pendingTrack != null) {
                expand = true;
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
            refreshActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // The launch extra is read only on a fresh start, so a recreated activity does not play
        // the track again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Radio251632_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio251632_track_types,
                    R.array.Radio251632_track_files);
            if (playlistExpandable) {

                refreshNeeded = true;

                long maxAgeMillis;
                // A fresh start without a restored info dialog accepts a saved playlist up to one
                // day old: 24*60*60*1000 = 86,400,000 ms.
                if (!showingTrackInfo && !expand) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                } else {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built straight from the file, title,
                // description and type arrays, with sequential or saved shuffle and repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio251632/radio_playlist_64";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this,
                        R.array.Radio251632_track_files,
                        R.array.Radio251632_track_titles,
                        R.array.Radio251632_track_descriptions,
                        R.array.Radio251632_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getDefaultPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is still loading or expanding, expandability is worked out only on
            // a fresh start; a restart keeps the saved flags.
            if (savedInstanceState == null) {
                // this is a fresh start
                refreshNeeded = Playlist.isExpandable(
                        this,
                        R.array.Radio251632_track_types,
                        R.array.Radio251632_track_files);
                playlistExpandable = refreshNeeded;
            }
            // the playlist is already being expanded
            // so update the refresh menu item
            if (Radio251632_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // keep the volume control set
        // to the music stream
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads if required
        //
        LinearLayout layout;
        layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // get rotation
        //
        Display display;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // With -1, the control tint comes from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog shown while info
     * is fetched. Id 2 is the track info dialog built around trackInfoView. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                // progress while the track info is fetched
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so showTrackInfo is not expected and the next showDialog(3) starts
                        // fresh.
                        if (assetTask != null) {
                            assetTask.cancel(true);
                            assetTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2: {
                // track info
                AlertDialog.Builder builder;

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the info dialog either way clears showingTrackInfo, so a later
                        // restart does not reopen it.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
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
     * Inflates the options menu. Share is shown as a toolbar action with an icon, or removed when
     * shareActionEnabled is false. The refresh item is kept only when refreshNeeded, and a
     * showRefreshAction request that arrived earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // set up the menu
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareVisible = menu.findItem(R.id.share);
            if (shareVisible != null) {
                shareVisible.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareVisible != null) {
                    shareVisible.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareVisible.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // load ads if required
        //
        LinearLayout layout;
        layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any info fetch and drops the player reference. The services themselves were already
     * unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (assetTask != null) {
            assetTask.cancel(true);
            assetTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle and repeat items set modes without a toast, share sends a
     * text describing the current track, refresh expands the playlist from resources again, and
     * stop asks the player to stop. Items this method does not handle go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // switch on shuffle
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                // switch off shuffle
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.share: {
                String trackTitle = "";

                // A player with a current track supplies the now-playing text and, when shareable,
                // its uri. Otherwise the playlist's current track is described. With neither, the
                // station name is used, as in the context menu share.
                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        // playing
                        trackTitle = getString(R.string.listening_to,
                                nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += currentItem.uri;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // describe the current track
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    // fall back to default text
                    trackTitle = getString(
                            R.string.listening_to,
                            StationNames.getName(
                                    this,
                                    toolbarTheme));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first, so refreshPlaylistAdapter can scroll back to
                // it when the expanded playlist arrives.
                saveListPosition();
                loadPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251632");
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        wasRetained = false;
    }

    /**
     * Fills a dialog each time it is shown. For id 2, each of the artist, album, year, stream and
     * description rows shows its heading, divider and text only when the value is non-empty. For
     * id 3, the fetch that matches the pending track is started. Live streams use StreamInfoTask,
     * assets use AssetInfoTask on a file descriptor, and other tracks use RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView;
                View lineView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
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
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out the description text it scrolls through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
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
        } else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream uri already recorded in lastBadHtml skips the network and goes
                    // straight to showTrackInfo with empty stream info.
                    if (isNewHtml(track.uri)) {
                        // fetch the stream info from the URL
                        pendingTrack = track;

                        Radio251632DownloadListener listener = new Radio251632DownloadListener(this, track);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        assetTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track,
                                StreamInfo.empty());
                    }
                } else {
                    pendingTrack = track;
                    Radio251632TrackInfoCallback listener = new Radio251632TrackInfoCallback(this, track);

                    boolean local = track.isAsset();
                    if (local) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        assetTask = task;
                        try {
                            String url = track.uri;
                            // Asset paths are the playlist folder (or the default audio folder)
                            // and the uri joined with "/", so folder "audio" and uri "a.mp3" open
                            // "audio/a.mp3". An empty folder leaves the uri as it is.
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        } catch (IOException ex) {
                            // unable to load asset
                            ex.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info is shown without the asset's metadata.
                            assetTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio251632ShowTrackInfoTask(this, track));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        assetTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // With no pending track there is nothing to fetch, and an error toast is posted
                // instead.
                if (handler != null) {
                    handler.post(new Radio251632ErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone action types used by setMediaWithPermission. When the
     * grant succeeds, the stored track index is passed on with the matching RingtoneManager type.
     * Whatever the outcome, the pending action is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    // we can kick off the action - so do so

                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    // we can kick off the action - so do so

                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    // we can kick off the action - so do so

                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // always release the pending permission request
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return to an expandable screen, the ad is refreshed and the manager's status is read. An
     * EXPANDED status runs the expansion from resources again, a SAVED status loads the saved file
     * up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // examine the state of the playlist
        // and take appropriate action
        //
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio251632_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // playlist is expanded
                // use it
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                // playlist is saved
                // so load it
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch, title and refresh state that onCreate restores. The scroll offset
     * is read from the live dialog only while it shows; otherwise the key is left out and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, then binds the player with a START intent and binds the cache
     * service. It registers the player, ringtone and playlist receivers, each only while its field
     * is null; onStop clears those fields so the next start registers them again. Finally it syncs
     * the controls with the player.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Intent intent;

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            // start and bind to the AudioService
            intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE",
                    3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a bind that fails is not unbound
            // later in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // set up the filters for the broadcast receiver
        // and register it
        //
        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // set up the filters for the broadcast receiver
        // and register it
        //
        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. Then the sync task is cancelled, both services unbound, the receivers
     * unregistered, the blinking and the progress ticker stopped, and the refresh action
     * collapsed.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio251632_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (serviceBound || bindRequested) {
            // unbind from the audio service
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregistering the broadcast receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregistering the broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregistering the broadcast receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressTicker);
        }

        // These lookups are dropped so the next start finds the views again, and a title view
        // found afresh is what lets updatePlaybackUi write the now-playing text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A light swatch of -1 leaves the control bar background unchanged. The vibrant swatch, which
     * may also be -1, is passed to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantSwatch, int vibrantSwatch)
    {
        LinearLayout layout;

        // remember this
        if (lightVibrantSwatch != -1) {
            toolbarSwatchColor = lightVibrantSwatch;

            // page-specific toolbar theme code
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(vibrantSwatch);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "radio_event": "Radio" lowercased, with "_event" appended.
     */
    private String getEventName()
    {
        String name = "";
        name += "Radio";
        name = name.toLowerCase();
        name += "_event";
        return name;
    }

    /**
     * Before API 23 (M) there is no runtime grant for changing system settings, so writing is
     * treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canSet;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canSet = true;
        } else {
            canSet = Settings.System.canWrite(Radio251632.this);
        }
        return canSet;
    }

    private boolean hasPhoneRadio()
    {
        // true unless the device reports that it has no phone radio

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have a radio; only an explicit
        // PHONE_TYPE_NONE counts as none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value. Every caller
     * in this class passes one of the three constants handled.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts a playlist expansion. The manager is first given an empty playlist with this
     * station's name, default shuffle, repeat off and this activity as owner. It then receives the
     * four resource array ids and the file name to save to afterwards. The refresh action spins
     * until a PLAYLIST_EXPANDED or ERROR broadcast collapses it.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio251632_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio251632/radio_playlist_64";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio251632_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251632_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251632_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251632_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251632_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251632_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter once with this activity as its
     * listener, and scrolls back to the saved row. Then, if a playlist and the player are both
     * present, it starts any pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio251632));
        } else {
            PlaylistAdapter playlistHerder = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistHerder != null) {
                playlistHerder.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // start any pending automatic playback

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // this is a fresh start so
                // determine whether we should autoplay
                //

                boolean updatePlaylist;
                boolean autoPlayThisTrack;

                updatePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The launch track plays only if the player is stopped, or paused on another
                // playlist. For example, a player paused on this same playlist is left alone, yet
                // autoPlayTrack is still reset so the request is not retried.
                autoPlayThisTrack = audioService.isStopped()
                        || (audioService.isPaused() && !updatePlaylist);
                if (autoPlayThisTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean updatePlaylist;
                updatePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !updatePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes playPosition current, hands the playlist to the player and sends a play intent for
     * that index. If the player is not bound yet, the same intent is used to bind to it, and
     * onServiceConnected then syncs the controls.
     */
    private void playTrack(int playPosition)
    {
        AudioItem track;

        if (playlist != null) {
            playlist.setCurrentIndex(playPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        track = null;
        if (adapter != null) {
            // The track comes from the adapter, so the index must be a valid row there; otherwise
            // nothing is sent to the player.
            track = (AudioItem) adapter.getItem(playPosition);
        }

        if (track != null && audioService != null) {
            // set the playlist on the service ready
            // for playing
            // then post a message to the service
            // and let it play it
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                    playPosition);
            startService(intent);
            // Dropping the title view lets the next updatePlaybackUi look it up again and write
            // the new track's now-playing text, which it only does while the field is null.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;

                // bind to the AudioService
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The saved "PLAYLIST_MODE" wins; without it the mode comes from this playlist, then from the
     * player, and finally SEQUENTIAL. A saved name must match a ShuffleMode constant for valueOf
     * to accept it.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode()
    {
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

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise refreshActionReady
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionReady = false;
        } else {
            refreshActionReady = true;
        }
    }

    /**
     * Shuffle and repeat modes live in this named, private preferences file. The list position and
     * player state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * True when the player holds the same playlist as this screen, whether or not audio is
     * actually playing. The field is read once into a local for the checks.
     */
    private boolean isPlaylistPlaying()
    {
        AudioService service = audioService;
        return
                service != null
                        &&
                        playlist != null
                        &&
                        playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Also clears refreshActionReady, so a menu created later does not expand the item again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionReady = false;
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String text)
    {
        // sets the title text
        //
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Syncs the title, time, buttons and progress ticker with the player, only while it holds this
     * playlist. The title is written only when the title view has not been looked up yet. The
     * ticker is removed before it is posted, so repeated calls keep a single one-second chain.
     */
    private void updatePlaybackUi()
    {
        int position;

        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // keep the time display ticking while playing
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Buttons follow isPlaying, so a paused or stopped player shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String text)
    {
        // sets the time text
        //
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void restoreListPosition()
    {
        int index;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved.
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // With no fully visible row, NO_POSITION comes back and position 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;

                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state and current index are stored next to the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the shown playlist to this station's JSON file. The playlist is placed in the manager
     * before the SAVE intent starts it, and the PLAYLIST_SAVED broadcast that follows changes
     * nothing on this screen.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251632.PlaylistManager.action.SAVE",
                null, this, Radio251632_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251632_playlist.json");
        Radio251632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

}
