/*
 * Runs a radio playlist screen. It lists the stations in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download state, and keeps the on-screen controls in step
 * with local broadcasts from those services. The playlist is either built straight from resource
 * arrays or, when Playlist.isExpandable says so, loaded, expanded and saved through
 * Radio262867_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver. A
 * playlist that arrives goes through syncServicePlaylist and refreshList, which hand it to the
 * service and run any auto-play the launch intent asked for. Context menu choices lead through
 * settings and permission steps to SetRingtoneService, to the cache service, or to a two-stage
 * track info dialog filled by background lookups. The service bindings and the three receivers are
 * set up in onStart and released in onStop, and CacheSyncTask checks cache records against files
 * each time the cache service connects.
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

public class Radio262867 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Set in onServiceConnected from the binder. onStop unbinds but leaves this reference in
     * place, and only onDestroy clears it, so checks such as isPlayingThisPlaylist and
     * updateNowPlaying can still see the old service while the screen is stopped.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop; while it is null the context menu
     * actions fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Each of these three receivers is created and registered in onStart only while its field is
     * null, and unregistered and nulled again in onStop, so a receiver is registered at most once
     * per start.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background check started on each cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Toolbar colour from onToolbarSwatchReady, also painted as the background of the music
     * controls.
     */
    private int toolbarSwatch;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColors
     * replaces this starting value once the theme or swatch is known.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Accent colour derived from the toolbar theme in applyThemeColors, with iconColor as the
     * fallback.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop, while
     * bindRequested records that bindService was called. onStart binds only when both are false,
     * so a pending bind is not repeated, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The cache binding follows the same two-flag rule as the audio binding above.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    /**
     * The three sound options start off and sharing starts on. onCreateContextMenu uses these
     * flags to decide which entries appear, and onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareOption = true;
    /**
     * True when the playlist is loaded, expanded and saved through Radio262867_PlaylistManager
     * instead of being built directly; it decides whether onStop saves and onRestart reloads, and
     * it is kept across restarts in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are ready; it is cleared
     * after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Set while a non-configuration instance is being retained and reset to false in onPause.
     */
    private boolean configRetained;
    /**
     * Assigned in onCreate, before onStart binds any service, because callbacks such as
     * onServiceConnected and the broadcast receivers read its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the info dialog (id 2), kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Refresh action from the options menu, or null before the menu is built or when needRefresh
     * removed it; startRefreshAnimation expands it as a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Marks a spinner that was asked for before refreshItem existed; onCreateOptionsMenu starts it
     * when the menu appears, and the flag survives restarts through the saved state.
     */
    private boolean progressStarted;
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable in
     * onCreate.
     */
    private boolean needRefresh;
    /**
     * Last text given to setTrackTitle, kept for the saved state and used by the broadcast
     * handling to tell an error message apart from the no_track text.
     */
    private String statusText;
    /**
     * Contents and state of the track info dialog. They are written in onSaveInstanceState and
     * read back in onCreate so the dialog can be rebuilt after a restart; trackInfoItem is the
     * item whose info is being fetched and trackInfoTask the lookup running for it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Bound to the looper of the thread that constructs the activity, so the dialog work posted
     * from showTrackInfo and onPrepareDialog runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Playlist shown in the list. onServiceConnected may swap it for the service's own copy of the
     * same list, and PlaylistManagerReceiver replaces it with the manager's loaded or expanded
     * result.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoHolder pendingLoad;
    /**
     * View references looked up lazily with findViewById and cached; playTrack and onStop drop
     * titleView, and onStop drops seekBar, so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName to build the fallback share text when no item text is
     * available; starts at -1.
     */
    int currentIndex = -1;
    /**
     * A pending sound request and its track position, kept across the write-settings screen and
     * the permission dialog. The code is 1 for ringtone, 2 for notification sound and 3 for alarm,
     * the same numbers as the context menu groups; -1 in both fields means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when there is none. Whichever
     * of onServiceConnected or refreshList first has both the service and the playlist plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace its text instead of queuing
     * a line of toasts.
     */
    private Toast toast = null;
    /**
     * Local broadcast manager obtained in onCreate and used for every receiver registration and
     * removal.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Compared by isNewHtml with a live stream's uri; while it is null any non-null uri counts as
     * new. It is saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * Binding callbacks for AudioService. The service's playlist is reconciled before auto-play
     * runs, so when both hold the same list playTrack works on the object the service already has.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // service is the Binder class
            ServiceBinder binder = (ServiceBinder) service;
            // pull the service from the binder
            Radio262867.this.audioService = (AudioService) binder.serviceRef.get();
            Radio262867.this.serviceBound = true;

            // we may have missed some service messages, also restore the controls
            Radio262867.this.updateNowPlaying();

            // A service that is paused on this playlist starts the time display blinking, the same
            // effect as the Paused branch of AudioServiceReceiver, since that broadcast may have
            // been sent while this screen was not registered.
            if (Radio262867.this.audioService != null && Radio262867.this.isPlayingThisPlaylist() &&
                    Radio262867.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio262867.this.blinkTimer != null) {
                    Radio262867.this.blinkTimer.start();
                }
            }

            // Reconciles the two playlists: a service with no or an empty playlist takes this one,
            // a service holding the same list makes this screen adopt the service's copy so
            // current index and playback state are shared, and a service holding a different
            // non-empty list is left alone here.
            if (Radio262867.this.playlist != null && Radio262867.this.audioService != null) {
                // playlist currently held by the service
                Playlist saved = Radio262867.this.audioService.getPlaylist();
                if (saved == null || saved.size() == 0) {
                    // if no saved playlist make this the current one
                    Radio262867.this.audioService.setPlaylist(Radio262867.this.playlist);
                    Radio262867.this.audioService.playerType = 3;
                    Radio262867.this.audioService.setAutoPlay(false);
                }
                else if (Radio262867.this.playlist.isSamePlaylist(saved)) {
                    // the service already holds this playlist, use its copy
                    Radio262867.this.playlist = saved;
                    Radio262867.this.audioService.playerType = 3;
                    Radio262867.this.audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's copy so each row reflects the state
                    // the service keeps.
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio262867.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(saved);
                    }
                }
                // A requested track takes precedence over autoPlayFirst. Both are cleared after
                // one use, so a later reconnect does not start playback again; for example, a
                // launch with AutoPlayTrack 2 calls playTrack(2) here when the playlist is already
                // present.
                if (Radio262867.this.autoPlayTrack >= 0) {
                    Radio262867.this.playTrack(Radio262867.this.autoPlayTrack);
                    Radio262867.this.autoPlayTrack = -1;
                    Radio262867.this.autoPlayFirst = false;
                }
                else {
                    if (Radio262867.this.autoPlayFirst) {
                        Radio262867.this.playTrack(0);
                        Radio262867.this.autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Radio262867.this.serviceBound = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // The service is offered to the listener only while it holds this screen's playlist; at
        // any other time the listener receives null.
        @Override
        AudioService getAudioService() {
            return Radio262867.this.isPlayingThisPlaylist() ? Radio262867.this.audioService : null;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; each connection prepares the cache files and starts
     * a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // service is the Binder class
            ServiceBinder binder = (ServiceBinder) service;
            // pull the service from the binder
            Radio262867.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Radio262867.this.cacheBound = true;

            // These two cache calls run before CacheSyncTask is started below, so the task reads
            // the cache after the switch and merge.
            Radio262867.this.cacheService.switchCache("audio_cache.dat");
            Radio262867.this.cacheService.mergeCache("Radio262867_cache.dat");
            Radio262867.this.cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back reference, so it
            // must be set before execute.
            Radio262867.this.cacheSyncTask.activity = Radio262867.this;
            Radio262867.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio262867.this.cacheBound = false;
            Radio262867.this.pendingLoad = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible using titleToggle. It is started
     * when playback is paused, and each place here that stops it also forces the time view visible
     * so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blink the time display while paused
            if (Radio262867.this.timeView != null) {
                if (Radio262867.this.titleToggle)
                    Radio262867.this.timeView.setVisibility(View.VISIBLE);
                else
                    Radio262867.this.timeView.setVisibility(View.INVISIBLE);
                Radio262867.this.titleToggle = !Radio262867.this.titleToggle;
            }
        }
    });

    /**
     * Phase of the blink, kept between ticks of blinkTimer.
     */
    private boolean titleToggle = false;

    /**
     * Polls the service position once a second while it plays. As soon as isPlaying is false it
     * stops rescheduling itself, so a pause ends the chain and updateNowPlaying, called for
     * example by a Playing broadcast, starts it again. A position of -1 means there is none and is
     * shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // update seekbar position on timer
            if (Radio262867.this.audioService != null) {
                if (Radio262867.this.seekBar != null) {
                    int position = Radio262867.this.audioService.getPosition();
                    if (position != -1) {
                        Radio262867.this.seekBar.setProgress(position);
                        Radio262867.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio262867.this.seekBar.setProgress(position);
                        Radio262867.this.setTimeText("0:00");
                    }
                    // repeat at intervals every second in case player gets paused, etc.
                    if (Radio262867.this.audioService.isPlaying())
                        Radio262867.this.seekBar.postDelayed(Radio262867.this.progressRunnable, 1000);
                }
                else {
                    // Without a seek bar the time view carries the one-second repeat instead.
                    int position = Radio262867.this.audioService.getPosition();
                    if (position != -1) {
                        Radio262867.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio262867.this.setTimeText("0:00");
                    }
                    // repeat at intervals every second in case player gets paused, etc.
                    if (Radio262867.this.audioService.isPlaying())
                        Radio262867.this.timeView.postDelayed(Radio262867.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; otherwise the row is
     * played through playTrack and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio262867");
    }

    /**
     * The group id names the chosen action and the item id carries the row position, which
     * onContextItemSelected reads back with getItemId. Nothing is added when the position is
     * outside the playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
            // The track info entry is offered only when the row has an item; otherwise the header
            // falls back to a generic title and only the sound and share entries can appear.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony, the same check startSetRingtone makes again before
            // setting one.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 marks entries not tied to a row, which go to the superclass, as do unknown
     * groups. Every known group returns true, even when its flag or a missing playlist or service
     * means nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean updateAdapter = false;
        Intent intent;

        // Groups 1 to 3 run the same chain with different sound types: write-settings access first
        // when it is missing, then the storage permission, and finally startSetRingtone.
        switch (item.getGroupId()) {
            case 1:
                // ringtone
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        this.requestStorageThenSetSound(1, position);
                    }
                    else {
                        this.requestWriteSettingsThenSetSound(1, position);
                    }
                }
                break;
            case 2:
                // notification sound
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        this.requestStorageThenSetSound(2, position);
                    }
                    else {
                        this.requestWriteSettingsThenSetSound(2, position);
                    }
                }
                break;
            case 3:
                // alarm
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        this.requestStorageThenSetSound(3, position);
                    }
                    else {
                        this.requestWriteSettingsThenSetSound(3, position);
                    }
                }
                break;
            case 4:
                // share
                if (this.shareAllowed) {
                    // The share text comes from describeItem; when that is empty, the station-name
                    // text built from currentIndex is shared instead.
                    String what = "";
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            what = describeItem(audioItem);
                            if (what.length() == 0) {
                                what = getString(R.string.listening_to,
                                        StationNames.getName(this, this.currentIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // show track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog for dialog
                        // 3 reads trackInfoItem to choose and start the lookup.
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // play and download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams can be played from a
                        // download; any other item makes this group do nothing.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps Android from
                            // treating two such intents as one and reusing the earlier extras,
                            // which it does for intents that compare equal and share a request
                            // code.
                            int code = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;

                            // This PLAY intent is not started here; it is wrapped in a
                            // PendingIntent and handed to the cache service with the download
                            // request, carrying the track index, player type, playlist id, manager
                            // prefix and, when present, the title.
                            intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio262867_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent, for Radio262867_PlaylistManager's load of
                            // Radio262867_playlist.json, travels inside the play intent.
                            Intent manager = Radio262867_PlaylistManager.createLoadIntent(this, "Radio262867_playlist.json");
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), manager, 0));

                            PendingIntent receiver = PendingIntent.getService(this, code, intent, 0);
                            // With the cache service bound the request goes straight to it;
                            // otherwise an equivalent DOWNLOAD intent starts the service with the
                            // uri, the auto-play flag and the play intent as extras. A null
                            // PendingIntent shows an error toast instead.
                            if (receiver != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, receiver);
                                }
                                else {
                                    Intent download = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", receiver);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio262867");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // download only
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queuing follows the same pattern: the bound service directly, or a
                            // DOWNLOAD intent with auto-play off.
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling a download is done only while the cache service is bound.
            case 13:
                // cancel download
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row the same way onItemClick does.
            case 14:
            case 15:
                // continue playing
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262867");
                break;
            case 16:
                // pause
                if (this.audioService != null && this.playlist != null) {
                    // Pause acts only when the service holds this playlist and the row is its
                    // current track, so the menu on another row cannot pause what is playing.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // stop playing
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 18 stops the current row's playback directly, and for any row resets its saved
            // progress in the cache to 0. The list is redrawn when playback was stopped or
            // progress was reset.
            case 18:
                // stop
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    }
                    else {
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            updateAdapter = true;
                        }
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion uses the bound cache service when present, otherwise a DELETE intent that
            // starts it.
            case 19:
                // delete download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.delete(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the "listening to" share text. With title "Song", album "A" and year "1999" the inner
     * text is "Song (A, 1999)". With title and artist only it is "Song (Artist)". With no title
     * the uri is used alone. With no text at all the result is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    text = item.uri;
                }
            }
            else {
                text = trackTitle;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                // A missing field and an empty one are treated alike.
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    // The album leads when present, so album, artist and year give "A, Artist,
                    // 1999" inside the brackets; without an album the artist leads and the year
                    // follows.
                    if (haveAlbum) {
                        text += trackAlbum;
                        if (haveArtist) {
                            text += ", " + trackArtist;
                        }
                        if (haveYear) {
                            text += ", " + trackYear;
                        }
                    }
                    else {
                        if (haveArtist) {
                            text += trackArtist;
                            if (haveYear) {
                                text += ", " + trackYear;
                            }
                        }
                        else {
                            if (haveYear) {
                                text += trackYear;
                            }
                        }
                    }
                    text += ")";
                }
                // A shareable uri is appended after a space, so "Song (Artist)" becomes "Song
                // (Artist)", a space, then the uri. A title-less item already holds the uri as its
                // whole text and skips this step.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
        }
        // Empty text stays empty so callers can put their own fallback in place of an empty
        // "listening to" line.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Only the fully mounted state counts; a read-only mount or a missing volume gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Check if this device has telephony support.
     *
     * @return true if device supports phone calls, false if not
     */
    private boolean hasTelephony() {
        // Find if this device has telephony support
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is taken as telephony being present; only PHONE_TYPE_NONE
        // counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Build.VERSION_CODES.M the answer is true without any check; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step of the sound chain when write access is missing: it stores the pending request
     * and asks to open the system write-settings screen for this package. The result comes back to
     * onActivityResult with request code 50, which moves on to requestStorageThenSetSound;
     * declining or cancelling the dialog clears the pending request.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;

        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                            Radio262867.this.startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio262867.this.permissionRequestCode = -1;
                            Radio262867.this.permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Radio262867.this.permissionRequestCode = -1;
                    Radio262867.this.permissionTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Second step of the sound chain. The pending request is stored again, then the storage
     * permission is checked: if granted the sound is set at once; otherwise the system request,
     * preceded by an explanatory dialog when Android says one should be shown, uses the sound type
     * as its request code so onRequestPermissionsResult can tell the three types apart.
     */
    private void requestStorageThenSetSound(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // request the permission
                                    ActivityCompat.requestPermissions(Radio262867.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Radio262867.this.permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Radio262867.this.permissionRequestCode = -1;
                                    Radio262867.this.permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Radio262867.this.permissionRequestCode = -1;
                            Radio262867.this.permissionTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // permission is already granted
            switch (requestCode) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types, the same
                // mapping as the context menu groups.
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request has been used up.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Outcome of the storage request. The stored track index says which row to use, and the
     * pending request is cleared whatever the result, including the superclass case, so a denial
     * ends the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grant array means the request was cancelled and is treated like a denial.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Final step of the sound chain. It refuses with a toast when storage is not mounted, there is
     * no playlist, the row is invalid, the item is a live stream, or a ringtone is asked for on a
     * device without telephony; otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void startSetRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSetSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSetSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
     */
    private String getSetSoundTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(resId);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a cancel,
     * such as the back button, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The lookup is over (Radio262867TrackInfoCallback, Radio262867ShowTrackInfoTask): no task runs any more.
     */
    void resetTrackInfoState() {
        this.trackInfoTask = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void bindTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more.
     */
    void refreshTrackInfoDialog() {
        this.trackInfoItem = null;
    }

    /**
     * Called when a lookup finishes. It clears the lookup state at once on the calling thread and
     * posts the dialog swap to the handler, which removes the progress dialog (3), fills the
     * trackInfo fields and shows the info dialog (2), where onPrepareDialog copies those fields
     * into the views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (Radio262867.this.handler != null) {
            Radio262867.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String text;
                    Radio262867.this.removeDialog(3);

                    // A null info or the shared empty instance, compared by reference, means there
                    // are no stream details, so only the item title is shown.
                    if (info == null || info == StreamInfo.empty()) {
                        // no stream info
                        Radio262867.this.trackInfoTitle = item.title;
                        text = "";
                    }
                    else {
                        String status;
                        // Example: title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty song title leaves the item title
                        // alone.
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio262867.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            Radio262867.this.trackInfoTitle = item.title;
                        }
                        // Any non-zero status reads as online.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Five lines are built: the status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from its format string.
                        text = status + newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Radio262867.this.trackInfoShoutcast = text;
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and end up hidden in the dialog.
                    Radio262867.this.trackInfoArtist = "";
                    Radio262867.this.trackInfoAlbum = "";
                    Radio262867.this.trackInfoYear = "";
                    Radio262867.this.trackInfoDescription = item.description;
                    Radio262867.this.trackInfoScrollY = 0;
                    Radio262867.this.showingTrackInfo = true;
                    Radio262867.this.showDialog(2);
                    Radio262867.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastHtml; onPrepareDialog uses it to decide
     * whether a live stream needs a new StreamInfoTask or can be shown with empty info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(Radio262867.this.lastHtml);
    }

    /**
     * The view is looked up on first use and cached; when the layout has no such view the text is
     * dropped.
     */
    private void setTimeText(String s) {
        // get current position text
        if (this.timeView == null)
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        if (this.timeView != null)
            this.timeView.setText(s);
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it is still saved and
     * compared by the broadcast handling.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (Radio262867.this.titleView == null)
            Radio262867.this.titleView = (TextView) Radio262867.this.findViewById(R.id.track_title);
        if (Radio262867.this.titleView != null)
            Radio262867.this.titleView.setText(title);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playback is on and the service
     * holds this playlist. For example, playbackOn true while the service plays another playlist
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playbackOn) {
        boolean showPause = playbackOn && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only while
     * titleView is null, which holds before first use and after playTrack or onStop reset it;
     * later titles arrive through broadcasts.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                // repeat at intervals if playing in case player gets paused, etc.
                if (this.audioService.isPlaying() && this.timeView != null) {
                    // Removing the callback first keeps a single one-second chain on the time view
                    // instead of stacking a new one on every call.
                    this.timeView.removeCallbacks(this.progressRunnable);
                    this.timeView.postDelayed(this.progressRunnable, 1000);
                }
            }
            else {
                // No current track shows 0:00.
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * A colour of -1 means none was given: the toolbar theme's text colour is used, and if the
     * theme attribute is missing iconColor keeps its previous value. textColor then becomes the
     * theme's accent with iconColor as fallback, while the views below are painted with iconColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.iconColor = color;
            }
        }
        else {
            this.iconColor = color;
        }
        this.textColor = this.iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.iconColor);
        }
        // SRC_IN paints the colour through the icon's own alpha, so the shape stays and its
        // colours are replaced.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.iconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.iconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dispatches the control buttons by view id; ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        Intent intent = null;
        if (id == R.id.play) {
            // Play hands this playlist to the service first, then starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                        (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262867");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist the service moves to the previous track;
            // otherwise only the local current index moves and the list is redrawn, with nothing
            // played. Next below follows the same rule.
            if (this.isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
            // it off.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or no
            // mode it starts from OFF, so the first press picks ONE_TRACK.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the playlist's current index, then plays the row only when the adapter has an item
     * there and a service reference exists; without a service only the index moves.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view lets updateNowPlaying write the new track's title.
            this.titleView = null;
            // When not yet bound, the PLAY intent is reused as the bind intent and
            // onServiceConnected refreshes the controls; when bound, the controls are refreshed
            // now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateNowPlaying();
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio262867_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds "radio_event" from the activity type.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then chooses how the
     * playlist is obtained: built now from resources, loaded through the manager, or left to a
     * manager load already running, whose broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio262867_activity_title);

        // inflate controls proper to this activity into skeleton stub
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id set in their own layout.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The three buttons route to onClick and the seek bar to seekListener.
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        if (this.stopButton == null)
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);
        SeekBar seekBarView = (SeekBar) this.findViewById(R.id.seekbar);
        this.seekBar = seekBarView;
        if (seekBarView != null)
            seekBarView.setOnSeekBarChangeListener(this.seekListener);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter contents, which lets
        // it skip some layout work on item changes.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // track info was showing or being fetched before the restart
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a lookup item was
        // saved; it then changes the load below from the one-day age limit to 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back on screen at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a restart does not repeat an auto-play.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;

        // With no manager load running, the track resources decide whether the playlist is
        // expandable.
        if (!Radio262867_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio262867_track_types,
                    R.array.Radio262867_track_files);
            // An expandable playlist is loaded from the saved file with a maximum age of 86400000
            // ms, one day, or 0 while track info is pending; the outcome arrives as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // try loading a saved playlist
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // build the playlist directly from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Otherwise the playlist is built at once from four parallel resource arrays, with
                // the saved shuffle mode and repeat off, and shown through refreshList.
                builder.name = "Radio262867/radio_playlist_103";
                Playlist.PlaylistBuilder resources = builder.addTracks(this, R.array.Radio262867_track_files,
                        R.array.Radio262867_track_titles, R.array.Radio262867_track_descriptions,
                        R.array.Radio262867_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = this.getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = this.getClass().getName();
                this.playlist = resources.build();
                this.refreshList();
            }
        }
        else {
            // A load is already running, so its broadcast will deliver the playlist; on a fresh
            // start only the expandable flags are set here, since a restart restored them from the
            // bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio262867_track_types,
                        R.array.Radio262867_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio262867_PlaylistManager.isExpanding(this)) {
                // add spinning refresh icon to action bar at least until playlist loads
                this.startRefreshAnimation();
            }
        }

        // make volume switch control song volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    /**
     * Binds to both services unless a binding exists or is pending, registers the three local
     * receivers, and refreshes the controls from any service reference already held.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START intent carries player type 3, and BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // handle local broadcasts from service(s)
        if (this.audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, iFilter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, iFilter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, iFilter);
        }

        if (this.seekBar == null)
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // Uses any service reference kept from before, so the controls are current even before the
        // binding reconnects.
        this.updateNowPlaying();
    }

    /**
     * For an expandable playlist, refreshes the ad and resumes from the manager's recorded status:
     * EXPANDED expands again, SAVED reloads with the one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio262867_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks Radio262867_PlaylistManager to load Radio262867_playlist.json if it is no older than
     * threshold milliseconds; PlaylistManagerReceiver handles the outcome and expands the playlist
     * when nothing was loaded.
     */
    private void loadPlaylist(long threshold) {
        Intent service = new Intent("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.action.LOAD", null,
                this, Radio262867_PlaylistManager.class);
        service.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262867_playlist.json");
        service.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", threshold);
        this.startService(service);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, modes and owner, then
     * asks it to fill that playlist from the track resource arrays and save it to
     * Radio262867_playlist.json. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio262867_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio262867/radio_playlist_103";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio262867_PlaylistManager.setCurrentPlaylist(builder.build());

        service.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio262867_track_files);
        service.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio262867_track_titles);
        service.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio262867_track_descriptions);
        service.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio262867_track_types);
        service.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262867_playlist.json");
        service.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(service);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, restores the saved
     * scroll position, then runs any pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio262867);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();

        // Auto-play waits for both the playlist and the service; when either is missing the flags
        // stay set for onServiceConnected to use.
        if (this.playlist != null && this.audioService != null) {
            // start playback if requested track is not already playing from this playlist
            if (this.autoPlayTrack >= 0) {
                boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The requested track starts only if the service is stopped, or paused on a
                // different playlist; a track playing or paused from this playlist is left alone.
                // Either way the request is used up.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing pending: return without clearing anything.
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's
     * playback position in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // preserve the current playing status
            Playlist saved = this.audioService.getPlaylist();
            if (saved != null) {
                Playlist.prepare();
                // When the service's list differs from the one shown, the handover goes on only if
                // it is the same playlist by identity; a different playlist stays in the service
                // untouched.
                if (!saved.matches((Object) this.playlist)) {
                    // the service holds another playlist
                    if (!saved.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise the item is searched in the new list first as an object, then by
                    // uri. Example: saved index 4 with the playing item now at position 6 of the
                    // new list sets index 6.
                    int trackIndex = saved.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(saved.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // no match by object, check uri
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, from no match or no current item, leaves the new playlist's
                    // own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist so its rows can
                // show it.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Releases what onStart set up and stops the screen's timers and spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Radio262867_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding is needed when only a request is pending as well, since bindService registered
        // the connection before it connected.
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if (this.serviceBound || this.bindRequested) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart, and the time
        // view is forced visible in case the blink left it hidden.
        this.titleView = null;
        this.seekBar = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.timeView != null) {
            this.timeView.setVisibility(View.VISIBLE);
        }
        this.stopRefreshAnimation();
    }

    /**
     * Cancels any running info lookup and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list scroll position and current track to this activity's preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configRetained = false;
    }

    /**
     * Pins share to the toolbar when allowed and keeps refresh only when needRefresh is set; if a
     * spinner was asked for before the menu existed, it starts now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items left unconsumed fall through to the superclass, which includes both shuffle items and
     * the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                else {
                    consumed = false;
                }
                break;
            case R.id.refresh:
                // expand playlist
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio262867");
                consumed = true;
                break;
            case R.id.stop:
                // stop playing
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // Prefers the service's now-playing text, ignoring the no_track text, plus a shareable
            // uri; without a current service track it describes the playlist's current item; with
            // neither it shares the station-name text.
            case R.id.share: {
                // share
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem podcastItem = this.audioService.getCurrentItem();
                    if (podcastItem != null && podcastItem.hasShareableUri()) {
                        if (text.length() > 0) text += " ";
                        text += podcastItem.uri;
                    }
                }
                else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = describeItem(this.playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, this.currentIndex));
                }

                Intent shareIntent;
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and to this playlist and stores it under REPEAT_MODE, which
     * PlaylistManagerReceiver reads back when a playlist arrives; commit writes the preference
     * synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's own playlist, and stores it under
     * PLAYLIST_MODE, the first source getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Repeat and shuffle settings live in this named file, apart from the per-activity preferences
     * used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name wins; otherwise this playlist's mode, then the service's, then SEQUENTIAL.
     * Enum valueOf throws IllegalArgumentException for a stored name it does not know.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = this.getAppPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) return;
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches with the one shown
     * here.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.action.SAVE", null,
                this, Radio262867_PlaylistManager.class);
        service.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262867_playlist.json");
        Radio262867_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(service);
    }

    /**
     * Marks that an instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from its live
     * view only while it is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Creates the two dialogs by id, 3 for the progress shown while info is fetched and 2 for the
     * info itself; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                // progress while track info is fetched
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets its item and removes
                // the dialog so the next request builds it afresh.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio262867.this.trackInfoTask != null) {
                            Radio262867.this.trackInfoTask.cancel(true);
                            Radio262867.this.trackInfoTask = null;
                            Radio262867.this.trackInfoItem = null;
                            Radio262867.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // track info
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio262867.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio262867.this.showingTrackInfo = false;
                            }
                        })
                .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Starts the lookup for the progress dialog or copies the stored fields into the info dialog,
     * depending on the id.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                // The stored item decides which kind of lookup starts; no item removes the dialog.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream gets a StreamInfoTask only when its uri is new by
                        // isNewHtml; otherwise the info dialog is shown right away with empty
                        // stream info.
                        if (this.isNewHtml(item.uri)) {
                            this.trackInfoItem = item;
                            StreamInfoTask.DownloadListener infoListener = new Radio262867DownloadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            this.showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        this.trackInfoItem = item;

                        TrackInfoCallback infoListener = new Radio262867TrackInfoCallback(this, item);

                        // Asset items are read through an AssetFileDescriptor at folder/uri.
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null
                        // or empty folder opens "a.mp3". Other items go to RemoteTrackInfoTask by
                        // uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            this.trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                // With no playlist the default audio folder is used.
                                String folderPath = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    url = folderPath + "/" + url;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(url);
                                assetTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                this.trackInfoItem = null;

                                // If the asset cannot be opened the lookup state is cleared and
                                // the progress dialog removed in a posted runnable, outside the
                                // dialog's own prepare call.
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio262867.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else if (this.handler != null) {
                    // With no item to look up, the progress dialog is removed in the same posted
                    // way and the info flag is cleared.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio262867.this.showingTrackInfo = false;
                            Radio262867.this.removeDialog(3);
                        }
                    });
                }
                break;
            }

            case 2:
                // Each of the artist, album, year, stream and description sections, with its
                // heading and divider, is shown only when its text is non-empty and hidden
                // otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the no-title text.
                        title.setText(
                                this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                        this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(this.trackInfoDescription);
                            value.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout, restoring the
                                // offset kept across a restart or 0 for a newly filled dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio262867.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                }
        }
    }

    /**
     * Expands the refresh item as a spinner, or records a pending request when the menu is not
     * built yet.
     */
    private void startRefreshAnimation() {
        boolean pending = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        else {
            pending = true;
        }
        this.progressStarted = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressStarted = false;
    }

    /**
     * Code 50 is the return from the write-settings screen: with access now granted the pending
     * request moves on to the storage step, otherwise it is cleared.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // permission is already granted
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestStorageThenSetSound(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else {
                // permission is denied by user
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A colour of -1 leaves the controls background unchanged; controlColor goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int controlColor) {
        if (color != -1) {
            this.toolbarSwatch = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyThemeColors(controlColor);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the shown one and is
     * synced to the service, a failed load triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service with the
                // previous playlist; a service with no playlist counts as playing this one.
                boolean playingThisPlaylist = Radio262867.this.audioService != null &&
                        (Radio262867.this.audioService.getPlaylist() == null ||
                                Radio262867.this.audioService.getPlaylist().isSamePlaylist(Radio262867.this.playlist));
                // Repeat comes from preferences with OFF as default and shuffle from
                // getShuffleMode, so the user's stored modes are put on the loaded playlist. An
                // unknown stored repeat name makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Radio262867.this.getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio262867.this.getShuffleMode();
                // get in-memory playlist or saved version
                Playlist playlist = Radio262867_PlaylistManager.getCurrentPlaylist();
                // No playlist in the manager leaves the screen unchanged.
                if (playlist != null) {
                    Radio262867.this.playlist = playlist;
                    Radio262867.this.playlist.repeatMode = repeatMode;
                    Radio262867.this.playlist.shuffleMode = shuffleMode;
                    // Now update the audio service with the loaded list
                    Radio262867.this.syncServicePlaylist(Radio262867.this.playlist);
                    Radio262867.this.refreshList();
                    Radio262867.this.savePlaylist();
                    // A service that was on the previous version of this playlist is given the new
                    // object.
                    if (playingThisPlaylist) {
                        Radio262867.this.audioService.setPlaylist(Radio262867.this.playlist);
                        Radio262867.this.audioService.playerType = 3;
                    }
                    Radio262867.this.updateNowPlaying();
                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // blink.
                    if (Radio262867.this.audioService != null && Radio262867.this.isPlayingThisPlaylist() &&
                            Radio262867.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio262867.this.blinkTimer != null) {
                            Radio262867.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the playlist is expanded from the resources
                // instead.
                Radio262867.this.expandPlaylist();
            }
            else if ("com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, without the extra save since the expand request already
                // asked for one, and ending with the spinner stopped even when no playlist came
                // back.
                boolean playingThisPlaylist = Radio262867.this.audioService != null &&
                        (Radio262867.this.audioService.getPlaylist() == null ||
                                Radio262867.this.audioService.getPlaylist().isSamePlaylist(Radio262867.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Radio262867.this.getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio262867.this.getShuffleMode();
                Playlist playlist = Radio262867_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio262867.this.playlist = playlist;
                    Radio262867.this.playlist.repeatMode = repeatMode;
                    Radio262867.this.playlist.shuffleMode = shuffleMode;
                    // Now update the audio service with the expanded list
                    Radio262867.this.syncServicePlaylist(Radio262867.this.playlist);
                    Radio262867.this.refreshList();
                    if (playingThisPlaylist) {
                        Radio262867.this.audioService.setPlaylist(Radio262867.this.playlist);
                        Radio262867.this.audioService.playerType = 3;
                    }
                }
                Radio262867.this.stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Radio262867.PlaylistManager.broadcast.ERROR".equals(action)) {
                // On ERROR the STATUS extra names a PlaylistStatus; only ERROR_EXPANDING is acted
                // on, by stopping the spinner. An unknown name makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio262867.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the controls in step with the audio service; every broadcast is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio262867.this.isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                int position;
                // The state arrives as an enum name; valueOf throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing shows the new title and the pause button at once, stops any blink
                    // and resets progress to 0:00.
                    case Preparing:
                        if (Radio262867.this.audioService != null) {
                            Radio262867.this.setTrackTitle(Radio262867.this.audioService.getNowPlayingText());
                        }
                        Radio262867.this.updatePlayPauseButtons(true);

                        if (Radio262867.this.blinkTimer != null && Radio262867.this.timeView != null) {
                            Radio262867.this.blinkTimer.stop();
                            Radio262867.this.timeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio262867.this.seekBar != null) {
                            Radio262867.this.seekBar.setProgress(0);
                        }
                        Radio262867.this.setTimeText("0:00");
                        break;

                    // Playing refreshes the time and restarts the one-second update through
                    // updateNowPlaying, then stops any blink.
                    case Playing:
                        Radio262867.this.updateNowPlaying();
                        Radio262867.this.updatePlayPauseButtons(true);

                        if (Radio262867.this.blinkTimer != null && Radio262867.this.timeView != null) {
                            Radio262867.this.blinkTimer.stop();
                            Radio262867.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blink.
                    case Paused:
                        Radio262867.this.updatePlayPauseButtons(false);
                        if (Radio262867.this.blinkTimer != null) {
                            Radio262867.this.blinkTimer.start();
                        }
                        break;

                    // Stopped resets progress, shows play, stops the blink, and clears the title
                    // unless it is the no_track text.
                    case Stopped:
                        if (Radio262867.this.seekBar == null) {
                            Radio262867.this.seekBar = (SeekBar) Radio262867.this.findViewById(R.id.seekbar);
                        }
                        if (Radio262867.this.seekBar != null) {
                            position = 0;
                            Radio262867.this.seekBar.setProgress(position);
                        }
                        Radio262867.this.setTimeText("0:00");
                        Radio262867.this.updatePlayPauseButtons(false);
                        if (Radio262867.this.blinkTimer != null && Radio262867.this.timeView != null) {
                            Radio262867.this.blinkTimer.stop();
                            Radio262867.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio262867.this.statusText != null &&
                                !Radio262867.this.statusText.equals(
                                        Radio262867.this.getString(R.string.no_track))) {
                            // remove any error text
                            Radio262867.this.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter = Radio262867.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                // Position broadcasts carry SEEK_POSITION, read as 0 when absent.
                if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio262867.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                        Radio262867.this.seekBar.setProgress(position);
                        Radio262867.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                        Radio262867.this.setTimeText(TimeFormatter.format(position));
                    }
                }
                else {
                    if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                        // An empty text shows no_track. While the service is stopped, a title
                        // other than no_track, such as an error message, is kept in place of the
                        // new text.
                        if (text == null || text.length() == 0) text = Radio262867.this.getString(R.string.no_track);
                        else {
                            if (Radio262867.this.audioService != null &&
                                    Radio262867.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                                // avoid clearing an error message
                                if (Radio262867.this.statusText != null &&
                                        !Radio262867.this.statusText.equals(Radio262867.this.getString(R.string.no_track))) {
                                    text = Radio262867.this.statusText;
                                }
                            }
                        }
                        Radio262867.this.setTrackTitle(text);
                    }
                    else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                            && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                        // An ERROR broadcast puts its message in the title, where the
                        // stopped-state rule above keeps it.
                        String errorMsg = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                        if (errorMsg != null) {
                            // update controls but leave message
                            Radio262867.this.setTrackTitle(errorMsg);
                        }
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

    /**
     * Checks each track's cache record against the files on disk in the background and, when the
     * audio service is known, marks the playing track's cache state; onPostExecute redraws the
     * list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Radio262867 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            // The playlist field is read once at the start, so a playlist replaced during the run
            // is not seen until the next sync.
            Playlist currentPlaylist = this.activity.playlist;
            // The service is read once, since onStop clears the activity's field on the main
            // thread while this loop may still run.
            AudioCacheService cache = this.activity.cacheService;
            if (currentPlaylist != null && cache != null) {
                // Network state is read once for the whole pass; queued downloads are sent again
                // only while connected.
                boolean canDownload = NetworkState.isConnected();
                AudioService service = this.activity.audioService;
                if (service != null) {
                    // isCurrentTrack is used below only together with playingThisPlaylist, so the
                    // item chosen when another playlist plays does not decide any state.
                    boolean playingThisPlaylist =
                            currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem playbackItem = playingThisPlaylist ?
                            service.getCurrentItem() : AudioItem.empty();
                    int numTracks = currentPlaylist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Cancellation from onStop is checked once per track.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(playbackItem);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A cached entry stays cached only if its file still exists.
                                if (cacheItem.cached) {
                                    boolean isValid = false;
                                    if (cache != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(cache.getCachePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                isValid = true;
                                            }
                                        }
                                    }
                                    if (!isValid) {
                                        cache.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED record not marked cached becomes cached if its
                                    // file exists, or is reset to NONE if not; either way it
                                    // counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isValid = false;
                                        if (cache != null) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                File file = new File(cache.getCachePath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    isValid = true;
                                                }
                                            }
                                        }
                                        if (isValid) {
                                            cache.setCached(uri, true);
                                        }
                                        else {
                                            cache.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED record is queued again when online and the item is
                                // downloadable and not live; otherwise a PLAYING or STREAMING mark
                                // on a track that is not the current one becomes STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                }
                                else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playingThisPlaylist || !isCurrentTrack) {
                                            cache.setState(uri, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }
                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as it is when
                            // stopped. Example: the service streaming track 3 of this playlist
                            // marks that track's uri STREAMING.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cache.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else {
                                    if (service.isPaused()) {
                                        cache.setState(uri, CacheItem.CacheState.PAUSED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; playback states are not
                    // touched.
                    int numTracks = currentPlaylist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isValid = false;
                                    if (cache != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(cache.getCachePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                isValid = true;
                                            }
                                        }
                                    }
                                    if (!isValid) {
                                        cache.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isValid = false;
                                        if (cache != null) {
                                            if (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                File file = new File(cache.getCachePath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    isValid = true;
                                                }
                                            }
                                        }
                                        if (isValid) {
                                            cache.setCached(uri, true);
                                        }
                                        else {
                                            cache.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.cacheService;
                }
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or a pass with no changes leaves the list as
         * it is.
         */
        @Override
        protected void onPostExecute(Boolean modified) {
            if (!this.isCancelled() && modified) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
