/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it play, pause, stop, previous and next intents. onStart
 * binds the audio and cache services and registers three local broadcast receivers, and onStop
 * undoes all of that, so service updates reach the screen only between those two calls. Loading,
 * expanding and saving an expandable playlist are done by the playlist manager service; the
 * playlist passes both ways through the manager's static current playlist, and
 * PlaylistManagerReceiver adopts the result and hands it to the audio service. Track info lookups
 * run behind the progress dialog 3 and end in the info dialog 2. Setting a ringtone, notification
 * or alarm sound goes through two permission stages before SetRingtoneService is started.
 */
package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

/**
 * Implements the adapter's click and context-menu listeners, so a tap on a row plays that row and
 * a long press builds the menu whose choices onContextItemSelected carries out, with the row
 * position as the menu item id.
 */
public class Shoutcastradio_1628599332_c7edffbac9 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Text for the info dialog (id 2). applyStreamInfo or the track info callbacks fill it,
     * onPrepareDialog shows it, and onSaveInstanceState keeps it so a recreated dialog shows the
     * same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view. It is read only while that dialog is
     * showing, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info
     * arrives.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up. It is set before showDialog(3) and read by
     * onPrepareDialog. A non-null value in saved state makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when its result comes back.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isTrackChanged with a live stream's uri. When the two are equal, the stream
     * lookup is skipped and empty stream info is shown at once. It is saved and restored under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up. The dialog's OK button and its cancel clear it, and
     * onPrepareDialog fills the dialog's views only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Obtained in onCreate. All three receivers below are registered on it in onStart and removed
     * in onStop, so they only receive broadcasts sent inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * A null receiver means it is not registered. onStart creates and registers a receiver only
     * when its field is null, and onStop unregisters it and sets the field back to null, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist this screen shows. It is replaced when the manager reports a loaded or expanded
     * playlist, and on connection it can become the very object the audio service holds, so both
     * share the current index and playback state.
     */
    private Playlist playlist;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Comes from the binder's service reference. It is null until the first connection and is
     * cleared in onDestroy, and most controls do nothing while it is null.
     */
    private AudioService audioService;
    private TrackInfoHolder cacheHelper;
    /**
     * Set when the cache service connects and cleared in onStop. While it is null, the download
     * and delete menu actions fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    /**
     * onStop sets this to null and onStart looks it up again. progressUpdater checks it and falls
     * back to the time view's message queue when it is missing.
     */
    private android.widget.SeekBar seekBar;
    private android.widget.TextView trackTitleView;
    private android.widget.TextView timeCurrentView;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    private android.widget.ImageButton stopButton;
    private android.view.View trackInfoView;
    /**
     * Holds the refresh item only while the options menu keeps it. showRefreshAction expands its
     * action view, or sets startProgressWhenReady so that onCreateOptionsMenu does this once the
     * menu exists.
     */
    private android.view.MenuItem refreshMenuItem;
    /**
     * Created anew for each cache service connection and cancelled in onStop, so a sync never
     * outlives the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final android.widget.SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // The listener is given a service only while the bound service holds this screen's
            // playlist; otherwise it gets null.
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it with StationNames' default index. It names the station in
     * share text when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Set when a refresh progress view was requested before the options menu existed.
     * onCreateOptionsMenu then shows it. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist. It decides whether onCreateOptionsMenu keeps the refresh
     * item, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private PlayerType playerMode = PlayerType.STREAM;
    private android.content.ServiceConnection audioConnection;
    private android.content.ServiceConnection cacheConnection;
    /**
     * Group 1, 2 or 3 for ringtone, notification or alarm sound, and the row position from the
     * context menu. -1 means no request is pending. The values outlive the permission dialog or
     * the settings screen and are reset when a request ends. The group also serves as the
     * permission request code.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionType = -1;
    /**
     * When set, track 0 is played by onServiceConnected or refreshPlaylistView, whichever runs
     * first with both a playlist and a service, and the flag is then cleared.
     */
    private boolean pendingAutoPlay;
    /**
     * A single Toast that is reused, so quick mode changes replace the shown text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;
    private boolean retainingConfig;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Ticks while playback is paused so the time text blinks. It is started on a Paused state, and
     * stopped on Preparing, Playing, Stopped or in onStop; each stop also makes the time view
     * visible again so it is not left hidden.
     */
    private BlinkTimer blinker;
    /**
     * True when the resource arrays mark the playlist as expandable. The playlist is then loaded,
     * expanded and saved through the manager service instead of being built here.
     */
    private boolean playlistExpandable;
    /**
     * The last text given to setTrackTitle. It is saved and restored, and compared with the
     * no_track string to decide whether the title is blanked when playback stops.
     */
    private String statusText;
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * binding is true from bindService until onServiceConnected. Together the two flags keep
     * onStart from binding twice and let onStop unbind even before the connection has completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These flags control both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * The visibility the blinker gives the time view on its next tick; each tick flips it.
     */
    private boolean titleVisible = false;
    private int rotation = -1;
    /**
     * Created with the activity on the main thread, so the runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Read from the "AutoPlayTrack" extra only on first creation; -1 means none.
     * onServiceConnected or refreshPlaylistView uses it once and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshes the seek bar and time text once a second while the service reports that it is
     * playing. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the time text
                    // shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // It reposts itself only while playing, so the loop ends by itself after a
                        // pause or stop, and updatePlaybackUi starts it again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the next tick goes on the time view's queue, the same
                        // view whose callbacks onStop and updatePlaybackUi remove.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public Shoutcastradio_1628599332_c7edffbac9() {
        // The connections and the blinker are built in the constructor, so they exist before
        // onStart binds, and onStop can pass the same connection objects to unbindService.
        audioConnection = new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) {
                // The binder carries a reference to the service object, and the checks below allow
                // that reference to yield null.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                serviceBinding = false;
                // Drawn first, so the controls show any playback already running in the service
                // before the playlist is reconciled below.
                updatePlaybackUi();
                // Receivers are unregistered while the screen is stopped, so a pause that happened
                // meanwhile is picked up here and the time text starts blinking as it would after
                // a Paused broadcast.
                if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // A service with no playlist, or an empty one, is given this screen's playlist
                // with autoplay off. A service already holding the same playlist keeps its own
                // instance; the screen and adapter adopt that instance so both share one current
                // index and state. A service on some other playlist is left alone.
                if ((playlist != null) && (audioService != null)) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                    // Auto play waits until here because playTrack needs the service. An explicit
                    // track wins over pendingAutoPlay, and both are cleared so refreshPlaylistView
                    // does not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName className) {
                // binding is set back to true because the platform keeps the binding and
                // reconnects later. onStart therefore does not bind again, and onStop still
                // unbinds.
                serviceBound = false;
                serviceBinding = true;
            }
        };
        cacheConnection = new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) {
                // Runs when the cache service connects: it switches to the shared cache file,
                // merges this screen's own cache file, and only then starts a sync task, so the
                // task reads the cache as those two calls leave it.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeCache("Shoutcastradio_1628599332_c7edffbac9_cache.dat");
                // The task receives the activity through a field and reads its playlist and
                // services from there on a background thread.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Shoutcastradio_1628599332_c7edffbac9.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName className) {
                cacheServiceBound = false;
                cacheHelper = null;
            }
        };
        // Each tick applies titleVisible to the time view and then flips it, so the view
        // alternates between visible and invisible. A tick without a time view changes nothing.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(titleVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for an item. For example, title "Song", album "A", no artist and year
     * "1999" gives "Song (A, 1999)". A shareable uri is appended after a space. An item without a
     * title uses its uri alone. A non-empty result is wrapped in `R.string.listening_to`, and a
     * null item gives an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                nowPlayingText = audioItem.title;
                String menuAlbum = audioItem.album;
                String menuArtist = audioItem.artist;
                String menuYear = audioItem.year;
                boolean haveAlbum = ((menuAlbum != null) && (menuAlbum.length() > 0));
                boolean haveArtist = ((menuArtist != null) && (menuArtist.length() > 0));
                boolean haveYear = ((menuYear != null) && (menuYear.length() > 0));
                // Only the parts that are present go inside the parentheses, separated by ", ".
                // For example, artist "B" and year "2001" give "Song (B, 2001)", and album "A"
                // with artist "B" gives "Song (A, B)".
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += menuAlbum;
                        if (haveArtist) {
                            nowPlayingText += ", " + menuArtist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + menuYear;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += menuArtist;
                        if (haveYear) {
                            nowPlayingText += ", " + menuYear;
                        }
                    } else if (haveYear) {
                        nowPlayingText += menuYear;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
     * that grant now exists, the stored group and row go on to the storage permission stage;
     * otherwise the pending request is dropped. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionGroup != -1) && (pendingPermissionType != -1)) {
                        requestSetSoundPermission(pendingPermissionGroup, pendingPermissionType);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionType = -1;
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
     * The second permission stage, for WRITE_EXTERNAL_STORAGE. The group is also the request code,
     * so onRequestPermissionsResult can turn 1, 2 or 3 back into the sound type. If the permission
     * is already granted, the sound is set at once and the pending values are cleared.
     */
    private void requestSetSoundPermission(final int group, final int type) {
        pendingPermissionGroup = group;
        pendingPermissionType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, a confirm dialog comes first. Its
            // positive button asks for the permission; its negative button or a cancel drops the
            // pending request.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                android.support.v4.app.ActivityCompat.requestPermissions(Shoutcastradio_1628599332_c7edffbac9.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }

        } else {
            // Groups 1, 2 and 3 map to the ringtone, notification and alarm types. type is the row
            // position that was passed as the menu item id. Any other group sets nothing, but the
            // pending values are still cleared.
            switch (group) {
                case 1:
                    setRingtone(type, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(type, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(type, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver adopts the loaded
     * playlist or, when nothing was loaded, expands the playlist from resources.
     */
    private void loadPlaylist(final long maxAgeMilliSeconds) {
        android.content.Intent loadIntent = new android.content.Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628599332_c7edffbac9_playlist.json");
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(loadIntent);
    }

    @Override
    public void onClick(final android.view.View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the service this screen's playlist and starts at its current index,
                // or 0 without a playlist, so it also takes over from playback of another
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    android.content.Intent startIntent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628599332_c7edffbac9");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    android.content.Intent pauseIntent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    android.content.Intent stopIntent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else {
                // When the service holds this playlist, the service moves to the previous or next
                // track. Otherwise only the screen's own cursor moves and the list redraws; no
                // playback starts.
                if (viewId == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        android.content.Intent prevIntent = new android.content.Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (viewId == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        android.content.Intent nextIntent = new android.content.Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    // The current mode is taken from getPlaylistMode, where a saved preference
                    // wins. Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                    // back to OFF. A missing playlist or mode counts as OFF, so the first tap
                    // turns single-track repeat on.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action, as set by menu.add in
     * onCreateContextMenu. An id of -1 and unknown groups go to super. Every handled group returns
     * true, even when its checks leave nothing to do.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int menuId = item.getGroupId();
            switch (menuId) {
                case 1:
                    // Groups 1 to 3 first need the write-settings grant, which canWriteSettings
                    // reports as given below API 23, and then the storage permission. Both stages
                    // record the group and row in the pending fields.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, menuItemId);
                        } else {
                            requestWriteSettingsPermission(1, menuItemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, menuItemId);
                        } else {
                            requestWriteSettingsPermission(2, menuItemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, menuItemId);
                        } else {
                            requestWriteSettingsPermission(3, menuItemId);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        android.content.Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemId);
                            if (audioItem != null) {
                                String shareTitle = buildNowPlayingText(audioItem);
                                // An item that yields no text, such as one with neither title nor
                                // uri, is shared as "listening to" the station name instead.
                                if (shareTitle.length() == 0) {
                                    shareTitle = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                                }
                                shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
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
                    // The item is stored and the progress dialog shown. onPrepareDialog for id 3
                    // starts the lookup from trackInfoItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the row and plays it once the download finishes. The play intent
                // carries the row index, playlist id, manager prefix, title, and a nested pending
                // intent that reloads the playlist file. Live streams and items that cannot be
                // downloaded are skipped.
                case 11:
                { // smart download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuItemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Pending intents are matched by request code and intent, not by
                            // extras. A fresh code for each call keeps a later smart download from
                            // reusing an earlier one's pending intent with its old track index.
                            int requestCode = RequestCodes.next();
                            Playlist autoPlayPlaylist = playlist;
                            String title = audioItem.title;
                            android.content.Intent autoPlayIntent = new android.content.Intent(
                                    "com.mivorio.dev513556.app519050.audio.action.PLAY",
                                    null,
                                    Shoutcastradio_1628599332_c7edffbac9.this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", menuItemId);
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (autoPlayPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            }
                            android.content.Intent loadPlaylistIntent = Shoutcastradio_1628599332_c7edffbac9_PlaylistManager
                                    .createLoadIntent(this, "Shoutcastradio_1628599332_c7edffbac9_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                    android.app.PendingIntent.getService(this, RequestCodes.next(),
                                            loadPlaylistIntent, 0));
                            android.app.PendingIntent pendingIntent = android.app.PendingIntent.getService(this, requestCode,
                                    autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the pending intent directly.
                                // Otherwise the same request is sent as a DOWNLOAD intent with
                                // AUTOPLAY true, which also starts the cache service if it is not
                                // running.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    android.content.Intent downloadIntent = new android.content.Intent(
                                            "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628599332_c7edffbac9");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                }
                // The row is queued without autoplay. Without a bound cache service, the request
                // goes as a DOWNLOAD intent with AUTOPLAY false.
                case 12: // download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuItemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                android.content.Intent downloadIntent = new android.content.Intent(
                                        "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; there is no intent fallback, so this does
                // nothing before the cache service connects.
                case 13: // cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // play now
                case 15: // play now with promotion
                    playTrack(menuItemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628599332_c7edffbac9");
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so they never touch a track of another playlist.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            android.content.Intent pauseIntent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            android.content.Intent stopIntent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Resets the saved listening progress of the row to 0. If the row is the one
                // loaded in the service, playback is stopped first. The list redraws only when
                // something changed; with no cache service and a row that is not current, nothing
                // happens.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needUpdate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(menuItemId), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemId), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Without a bound cache service, the delete goes as a DELETE intent to
                // AudioCacheService.
                case 19: // delete from cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                android.content.Intent deleteIntent = new android.content.Intent(
                                        "com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, looks up their views, restores saved state, and then either builds a
     * fixed playlist, asks the manager to load an expandable one, or waits for a load already in
     * progress.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1628599332_c7edffbac9_activity_title);

        // The controls must be inflated from their stub before the play, pause, stop and seek
        // views below can be found.
        android.view.ViewStub controlStub = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id it has in its own layout.
            controlStub.setInflatedId(android.view.View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(android.view.View.GONE);
            }
        }

        // set up the play, pause, and stop buttons
        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (android.widget.ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        android.widget.SeekBar seekBarView = (android.widget.SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip measuring itself again when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        boolean waitingForTrackItemInfo = false;
        // Restores the same keys onSaveInstanceState writes. A stored trackInfoItem means a lookup
        // was in progress when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                waitingForTrackItemInfo = true;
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
        }

        android.content.Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example on rotation, does not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay never carries over into a new instance.
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from file. The maximum age is
        // 0 while a track info lookup or dialog was pending, and one day otherwise.
        // A fixed playlist is built directly from the resource arrays.
        if (!Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628599332_c7edffbac9_track_types,
                    R.array.Shoutcastradio_1628599332_c7edffbac9_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(waitingForTrackItemInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist comes straight from the four resource arrays. Shuffle comes
                // from the saved preference and repeat starts OFF, because the saved repeat mode
                // is applied only in PlaylistManagerReceiver.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628599332_c7edffbac9/radio_playlist_74";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Shoutcastradio_1628599332_c7edffbac9_track_files,
                        R.array.Shoutcastradio_1628599332_c7edffbac9_track_titles,
                        R.array.Shoutcastradio_1628599332_c7edffbac9_track_descriptions, R.array.Shoutcastradio_1628599332_c7edffbac9_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no second load is started. On a fresh start the
            // flags are worked out again here, and the refresh progress view is shown only while
            // the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628599332_c7edffbac9_track_types,
                        R.array.Shoutcastradio_1628599332_c7edffbac9_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen then adjust the music stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        android.view.WindowManager window = (android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        android.view.Display display = window.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the color from the toolbar theme attribute until the
        // swatch callback supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: this runs once per id, and onPrepareDialog runs on every show. Dialog 2
     * keeps its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState; dialog
     * 3 is the progress shown during a lookup.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = android.view.LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final android.content.DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) creates a new one and starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when shareInActionBar is set and removed otherwise.
     * Refresh is kept only for expandable playlists; if a refresh was requested before the menu
     * existed, its progress view is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        android.view.MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            android.view.MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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
        AdManager.loadContentAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binding and receivers were already released in onStop. Here the lookup is cancelled and the
     * references are dropped so late callbacks find nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat options count as handled only when a playlist exists. Shuffle options leave handled
     * false, so super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The scroll position is saved first, so that refreshPlaylistView returns to the same
            // row once the expanded playlist arrives.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628599332_c7edffbac9");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    android.content.Intent stopIntent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text and shareable uri when the
                // service has a current track, even one from another playlist; otherwise from this
                // playlist's current item; and failing both, from the station name.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track text means nothing is playing, so it is not shared.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row and the playback summary, which restoreScrollPosition
     * reads back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the track info fields. The title always shows, falling back to
        // track_has_no_title. Each of the artist, album, year, stream-status and description
        // sections shows its heading, divider and text only when its field is non-empty, and is
        // gone otherwise.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                android.widget.TextView titleTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                android.view.View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                android.view.View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                android.widget.TextView artistTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(android.view.View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(android.view.View.GONE);
                    }
                }
                android.view.View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                android.view.View albumLineView = trackInfoView.findViewById(R.id.album_line);
                android.widget.TextView albumTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(android.view.View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(android.view.View.GONE);
                    }
                }
                android.view.View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                android.view.View yearLineView = trackInfoView.findViewById(R.id.year_line);
                android.widget.TextView yearTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(android.view.View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(android.view.View.GONE);
                    }
                }
                android.view.View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                android.view.View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                android.widget.TextView shoutcastTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(android.view.View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(android.view.View.GONE);
                    }
                }
                android.view.View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                android.view.View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                android.widget.TextView descriptionTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(android.view.View.VISIBLE);
                        final android.widget.ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; a
                            // scroll view clamps scrollTo to its content height, which would still
                            // be 0 before layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(android.view.View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(android.view.View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup each time dialog 3 is prepared, including when the platform
            // restores the managed dialog after recreation, so a lookup cut off by recreation
            // starts again from the restored trackInfoItem.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                // For a live stream whose uri differs from lastBadHtml, a stream info task runs
                // and reports through the download listener. Otherwise empty info is shown at once
                // through onStreamInfoReady.
                if (trackItem.type.isLiveStream()) {
                    if (isTrackChanged(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1628599332_c7edffbac9_DownloadListener(this, trackItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                    } else {
                        onStreamInfoReady(trackItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = trackItem;
                    TrackInfoCallback trackInfoCallback = new Shoutcastradio_1628599332_c7edffbac9_TrackInfoCallback(this, trackItem);
                    // An asset is read through a file descriptor; any other item is looked up by
                    // its uri in a remote task. Both report to the same callback.
                    if (trackItem.isAsset()) { // asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetsUriStr = trackItem.uri;
                            // The playlist folder is put in front of the asset name: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3". An empty or null folder
                            // opens the uri as it is.
                            String dir = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if ((dir != null) && !"".equals(dir)) {
                                assetsUriStr = dir + "/" + assetsUriStr;
                            }
                            android.content.res.AssetFileDescriptor afd = getAssets().openFd(assetsUriStr);
                            assetInfoTask.execute(afd);
                        } catch (java.io.IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Shoutcastradio_1628599332_c7edffbac9_ShowTrackInfoTask(this, trackItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(trackItem.uri);
                    }
                }
            } else {
                // There is nothing to look up, so the progress dialog is removed, with a toast, on a
                // later pass of the handler, not inside its own prepare call.
                if (handler != null) {
                    handler.post(new Shoutcastradio_1628599332_c7edffbac9_ErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the groups from requestSetSoundPermission, and the row comes from
     * pendingPermissionType. A denial, or an empty result from a cancelled request, sets nothing.
     * The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionType = -1;
    }

    /**
     * Runs when the screen becomes visible again after a stop. For an expandable playlist it reads
     * the manager's status: EXPANDED expands again and SAVED reloads the file with a one-day
     * maximum age; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the values onCreate reads back. The item key is written only during a lookup, so its
     * absence means no lookup was in progress.
     */
    @Override
    public void onSaveInstanceState(final android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog shows. Otherwise the key is left
        // out and onCreate's getInt default puts it back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and BIND_AUTO_CREATE, binds the cache service,
     * registers the receivers, and redraws the controls. The bound and binding flags keep a repeat
     * call from binding twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            android.content.Intent startIntent = new android.content.Intent(
                    "com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns true once binding has begun, so the flag is set before the
            // connection arrives; cacheService stays null until then.
            cacheServiceBound = bindService(new android.content.Intent(this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts from the service.
        if (audioServiceReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter(
                    "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter(
                    "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter(
                    "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // onStop set the seek bar to null, so it is looked up again before updatePlaybackUi draws.
        if (seekBar == null) {
            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, then cancels the cache sync, unbinds both services,
     * unregisters the receivers, stops the ticker and blinker, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is still saving or expanding it.
        if (playlistExpandable) {
            // No save while the manager is still saving or expanding; an expansion was asked to
            // save its own result.
            boolean loading = Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.isSavingOrExpanding(this);
            if (!loading) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        // Unbinding also covers a binding that has not yet connected.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }
        // The blinker may have left the time view invisible; it is made visible again here.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(android.view.View.VISIBLE);
        }

        // With the title view set to null, the next updatePlaybackUi writes the title again, and
        // onStart looks up the seek bar again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628599332_c7edffbac9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The playlist goes to the manager through its static current playlist rather than through
     * intent extras, and the SAVE intent then asks the manager to write that playlist to the file.
     */
    private void savePlaylist() {
        android.content.Intent saveIntent = new android.content.Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.action.SAVE", null, this,
                Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628599332_c7edffbac9_playlist.json");
        Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track position when possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service holds some other playlist, it is left untouched. If it holds none, the
        // new playlist is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Only when the service's playlist no longer matches the screen's old one, but is
                // the same playlist as the new one, is the current position carried across.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while the item at that index is still the one
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri. For example, if the service
                    // plays item X and X sits at index 6 of the new list, the new current index
                    // becomes 6.
                    int position = audioPlaylist.getCurrentIndex();
                    if ((position == -1) || !AudioItem.areSame(audioPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes over the service's playback state, so the list shows the
                // right state for the current row.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once, with this activity as both listeners, and swaps the playlist into
     * it on later calls. It then restores the saved scroll row and runs any pending auto play.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1628599332_c7edffbac9);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            // Auto play starts only when the service is stopped, or paused on another playlist, so
            // it never interrupts playback already running. The request is used up either way.
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result. The
     * handed-over playlist is empty but carries the name, modes and owner the result should have.
     */
    private void expandPlaylist() {
        android.content.Intent expandIntent = new android.content.Intent(
                "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628599332_c7edffbac9/radio_playlist_74";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1628599332_c7edffbac9_track_files);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1628599332_c7edffbac9_track_titles);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1628599332_c7edffbac9_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1628599332_c7edffbac9_track_types);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628599332_c7edffbac9_playlist.json");
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh progress stays visible until PLAYLIST_EXPANDED arrives or an ERROR broadcast
        // with the ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as the -1 of a row with no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628599332_c7edffbac9");
    }

    /**
     * True when the service holds a playlist that is the same as this screen's, whether or not
     * anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the theme color is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int toolbarThemeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            android.widget.LinearLayout musicControlView = (android.widget.LinearLayout) findViewById(R.id.music_controls);
            if (musicControlView != null) {
                musicControlView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarThemeColor);
    }

    /**
     * The first permission stage. The positive button opens the system screen that grants
     * write-settings to this package, and the result comes back to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int group, final int type) {
        pendingPermissionGroup = group;
        pendingPermissionType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        android.content.Intent permissionIntent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(android.net.Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Sets the mode on the screen's playlist and on the service's, which may be the same object,
     * and saves its name under PLAYLIST_MODE for getPlaylistMode. commit writes the value before
     * returning, so the next read sees it. A null message, as the options menu passes, shows no
     * toast.
     */
    private void applyPlaylistMode(final Playlist.ShuffleMode playlistMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist newPlaylist = null;
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = playlistMode;
        }
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode in the service and on the screen's playlist, and saves it under REPEAT_MODE,
     * which PlaylistManagerReceiver applies to each loaded or expanded playlist.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(final String message) {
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
     * A color of -1 is worked out from the toolbar theme's text color; if the theme attribute is
     * missing, themeColor keeps its old value. The accent color comes from the same theme, falling
     * back to themeColor. Play, pause, stop, the title and the time text are then tinted.
     */
    private void applyToolbarTheme(int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = toolbarThemeColor;
            }
        } else {
            themeColor = toolbarThemeColor;
        }
        themeAccentColor = themeColor;
        int accentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, accentTheme),
                    themeColor);
        }
        final android.widget.ImageView playButton = (android.widget.ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final android.widget.ImageView pauseButton = (android.widget.ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final android.widget.TextView trackTitle = (android.widget.TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        final android.widget.TextView timePos = (android.widget.TextView) findViewById(R.id.time_current);
        if (timePos != null) {
            timePos.setTextColor(themeColor);
        }
        final android.widget.ImageView stopButton = (android.widget.ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean isExternalStorageMounted() {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and a phone present or a type other than ringtone. Each failure shows its own
     * toast. On success SetRingtoneService is started with the item, folder and sound type.
     */
    private void setRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Devices without a phone can still set notification and alarm sounds,
                        // only not the ringtone.
                        if (hasTelephony() || (type != android.media.RingtoneManager.TYPE_RINGTONE)) {
                            android.content.Intent ringtoneIntent = new android.content.Intent(this, SetRingtoneService.class);
                            ringtoneIntent
                                    .putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);

                            ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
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

    /**
     * Keeps statusText in step with the shown text, because saved state and the Stopped handling
     * read it. The view is looked up lazily.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The current index is set first so the adapter, the screen and the service agree on the row.
     * Nothing is started when the adapter has no item at that row or the service is null.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            android.content.Intent startIntent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(startIntent);
            // With the title view set to null, updatePlaybackUi writes the now-playing title
            // again.
            trackTitleView = null;
            // A service reference that is still held after the connection was lost leads to a new
            // bind with the play intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other. Its
     * callers pass only the types chosen by groups 1 to 3.
     */
    private String getRingtoneTypeName(final int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Each entry uses its group as the action and the row position as its item id, which
     * onContextItemSelected reads back. Invalid rows get no menu entries.
     */
    @Override
    public void onCreateContextMenu(final android.view.ContextMenu menu, final int position) {
        AudioItem menuItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                menuItem = playlist.getItem(position);

                if (menuItem != null) {
                    menu.setHeaderTitle(menuItem.title);
                    // The info entry is added only when the row has an item to look up.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only where hasTelephony is true, matching the
                // check in setRingtone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the activity's own
     * preferences that hold the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
     * valueOf throws if a saved name does not match any mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls to the row saved by saveScrollState, or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == android.support.v7.widget.RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Called from the lookup's callback. The task and item are cleared first so a later
     * `showDialog(3)` starts fresh. The dialog work is posted to `handler`, which was created with
     * the activity on the main thread.
     */
    // The steps of showing a file's tags that Shoutcastradio_1628599332_c7edffbac9_TrackInfoCallback and Shoutcastradio_1628599332_c7edffbac9_ShowTrackInfoTask call.
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Clears the item; onPrepareDialog and the progress dialog's cancel handler both read this
     * field.
     */
    void prepareTrackInfoDialog() {
        trackInfoItem = null;
    }

    /**
     * A new info dialog then opens at the top instead of at a scroll offset left from earlier.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Called with the stream result, or directly with StreamInfo.empty() when the lookup is
     * skipped.
     */
    void onStreamInfoReady(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The order matters: the progress dialog goes, the fields are filled, and only
                    // then is dialog 2 shown, whose onPrepareDialog reads those fields.
                    removeDialog(3);
                    applyStreamInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackChanged(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a live stream. Empty or null info leaves only the title and
     * description.
     */
    private void applyStreamInfo(AudioItem trackItem, StreamInfo streamInfo) {
        String shoutcastText;
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String newline = System.getProperty("line.separator");
            // A song title is placed below the station title after two line separators: station
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? trackItem.title + newline + newline + streamInfo.getSongTitle() :
                    trackItem.title;
            // The first line reads online when status is non-zero and offline otherwise; the
            // listener counts, peak, maximum and bitrate follow, one per line.
            shoutcastText = getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so their sections are hidden for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * One listener serves both buttons; the which argument tells them apart.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener buttonListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Playing counts only for this screen's playlist. Exactly one of play and pause is visible
     * when both views exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Before the menu exists, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean isTrackChanged(final String lastUriString) {
        return ((lastUriString != null) && !lastUriString.equals(lastBadHtml));
    }

    private boolean hasTelephony() {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only a phone type of NONE gives
        // false.
        return (tm == null) || (tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 the grant is not needed, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Draws the controls only when the service holds this playlist. The title is written only when
     * no title view is cached yet, the ticker is restarted while playing, and the play and pause
     * buttons follow the playing state.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int startPosition = audioService.getPosition();
                if (startPosition != -1) {
                    setTimeText(TimeFormatter.format(startPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing first keeps two tick loops from running at once.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(final android.content.Context context, final android.content.Intent intent) {
            final String action = intent.getAction();
            boolean ringtoneSet = "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from the audio service's local broadcasts. Every broadcast is ignored
     * while the service holds another playlist.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(final android.content.Context context, final android.content.Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                final String detail = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and the pause button and resets progress; Stopped
                // resets progress and the buttons; Playing redraws and restarts the ticker; Paused
                // starts the blinker. The list then redraws so its rows reflect the new state.
                final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(detail);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the position extra shows 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is blanked, unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED needs nothing here. An error message replaces the title.
                if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records for this playlist's rows in line with the files on disk and with
     * playback, on a background thread. It returns whether any record changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends android.os.AsyncTask<Object, Object, Boolean> {

        Shoutcastradio_1628599332_c7edffbac9 activity;

        @Override
        protected Boolean doInBackground(final Object... args) {
            boolean updatedView = false;
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            if ((currentPlaylist != null) && (cacheService != null)) {
                // Queued downloads are sent to the download queue again only while the network is
                // connected.
                boolean offlineModeAllowed = NetworkState.isConnected();
                boolean isPlayingThisPlaylist = false;
                AudioItem currentTrack = null;
                final AudioService service = activity.audioService;
                if (service != null) {
                    isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands as the current
                    // track, so no row of this playlist is treated as current.
                    currentTrack = isPlayingThisPlaylist ?
                            service.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    boolean trackInfoAvailable = false;
                    for (int index = 0; (index < trackCount) && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String trackId = item.uri;
                            boolean isTrackCurrent = item.matches(currentTrack);
                            if (cacheService.contains(trackId)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackId);
                                // A pinned entry whose file is missing is unpinned. A downloaded
                                // entry is pinned when its file exists and set to NONE when it
                                // does not; either case counts as a change.
                                if (cacheItem.cached) {
                                    // check if file is available
                                    boolean cacheFileAvailable = false;
                                    if (cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new java.io.File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        cacheFileAvailable = true;
                                    }
                                    if (!cacheFileAvailable) {
                                        cacheService.setCached(trackId, false);
                                        trackInfoAvailable = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if file is available
                                    boolean cacheFileAvailable = false;
                                    if (cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new java.io.File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        cacheFileAvailable = true;
                                    }
                                    if (cacheFileAvailable) {
                                        cacheService.setCached(trackId, true);
                                    } else {
                                        cacheService.setState(trackId, CacheItem.CacheState.NONE);
                                    }
                                    trackInfoAvailable = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (offlineModeAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // stop if the track is not active or not current
                                    if (!isPlayingThisPlaylist || !isTrackCurrent) {
                                        // A PLAYING or STREAMING mark on a row that is not the
                                        // service's current track is reset to STOPPED.
                                        cacheService.setState(trackId, CacheItem.CacheState.STOPPED);
                                        trackInfoAvailable = true;
                                    }
                                }
                            }
                            // The row the service is playing takes STREAMING or PLAYING from the
                            // service, or PAUSED while paused.
                            if (isPlayingThisPlaylist && isTrackCurrent) {
                                if (service.isPlaying()) {
                                    CacheItem.CacheState useCacheState = service.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    cacheService.setState(trackId, useCacheState);
                                    trackInfoAvailable = true;
                                } else if (service.isPaused()) {
                                    cacheService.setState(trackId, CacheItem.CacheState.PAUSED);
                                    trackInfoAvailable = true;
                                }
                            }
                        }
                    }
                    updatedView = trackInfoAvailable;
                } else {
                    // With no service bound, only the file checks run, and no playback states
                    // change.
                    int count = currentPlaylist.size();
                    boolean trackInfoAvailable = false;
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String trackId = item.uri;
                            if (cacheService.contains(trackId)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackId);
                                if (cacheItem.cached) {
                                    // check if file is available
                                    boolean cacheFileAvailable = false;
                                    if (cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new java.io.File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        cacheFileAvailable = true;
                                    }
                                    if (!cacheFileAvailable) {
                                        cacheService.setCached(trackId, false); // just unpin
                                        trackInfoAvailable = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if file is available
                                    boolean cacheFileAvailable = false;
                                    if (cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new java.io.File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        cacheFileAvailable = true;
                                    }
                                    if (cacheFileAvailable) {
                                        cacheService.setCached(trackId, true); // just pin
                                    } else {
                                        cacheService.setState(trackId, CacheItem.CacheState.NONE);
                                    }
                                    trackInfoAvailable = true;
                                }
                            }
                        }
                    }
                    updatedView = trackInfoAvailable;
                }
            } else if (activity.playlist != null) {
                AudioCacheService idleCacheService = activity.cacheService;
            }
            return Boolean.valueOf(updatedView);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // A cancelled task never redraws, even when it found changes.
            boolean updateView = result.booleanValue();
            if (!isCancelled() && updateView) {
                if (activity.recyclerView != null) {
                    android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(final android.content.Context context, final android.content.Intent intent) {
        }
    }

    /**
     * Adopts playlists that the manager reports as loaded or expanded, expands when nothing could
     * be loaded, and hides the refresh progress when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(final android.content.Context context, final android.content.Intent intent) {
            final String action = intent.getAction();
            boolean isPlaylistLoaded = "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (isPlaylistLoaded) {
                // Worked out before playlist is replaced, so it compares the service's playlist
                // with the old one: true when the service has none or holds the same playlist.
                boolean startPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat mode, else OFF, and the getPlaylistMode result are set on each
                // new playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat is set to the saved mode, else OFF, and shuffle taken from
                    // `getPlaylistMode()` after a load, so values stored in the file never
                    // override these.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The service is synced before the list redraws, and the adopted playlist is
                    // then written back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A playlist already paused in the service starts the time text blinking, as
                    // it would after a Paused broadcast.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Matches the loaded case, except that nothing is saved here, since the expansion
                // was asked to save its own result.
                boolean startPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1628599332_c7edffbac9_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expansion has ended, so the refresh progress is hidden even when the manager
                // handed no playlist over.
                hideRefreshAction();
            } else if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Shoutcastradio_1628599332_c7edffbac9.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs nothing here. An ERROR broadcast with the ERROR_EXPANDING
                // status hides the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string does not name a status.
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
}
