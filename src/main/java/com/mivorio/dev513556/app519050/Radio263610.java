/*
 * Runs a radio playlist screen: it builds the station list from resource arrays or gets it from
 * Radio263610_PlaylistManager, shows it in a RecyclerView, and sends play, pause, stop and skip
 * requests to a bound AudioService as start intents, while shuffle and repeat are set on both this
 * screen's list and the service. The service answers with local broadcasts that
 * AudioServiceReceiver turns into the title, time, seek bar and play or pause button, and
 * PlaylistManagerReceiver swaps in lists the manager has loaded or expanded. A bound
 * AudioCacheService handles downloads and deletions picked from the context menu, and
 * CacheSyncTask brings its entries in line with files on disk each time it connects. Track info is
 * fetched by a task picked by item kind while a progress dialog shows, kept in the trackInfo
 * fields that survive recreation, and shown in an info dialog filled by onPrepareDialog. onStart
 * binds both services and registers three receivers, and onStop undoes each of these.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

/**
 * Serves as its own button click, row click and row context-menu listener, so the adapter created
 * in refreshList and the control buttons wired in onCreate all call back into this one instance.
 */
public class Radio263610 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * True while the info dialog is open; it is saved and restored with the instance, set when a
     * lookup finishes, cleared by the dialog's OK button or cancel, and onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * These six strings feed the sections of the info dialog. TrackInfoCallback or
     * setStreamTrackInfo fills them, onSaveInstanceState stores each under its own key, and
     * onPrepareDialog hides a section whose string is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onPrepareDialog scrolls back to it after layout, and each new lookup result
     * resets it to 0 so a fresh dialog starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; the station name for
     * this index is shared when no track text can be built.
     */
    int themeIndex = -1;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown,
     * onPrepareDialog starts the lookup from it, and it is saved as a parcelable so that the
     * restored progress dialog can start the lookup again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Lookup task now running, or null. TrackInfoCallback drops its answer when this is already
     * null, which is how cancelling the progress dialog throws away a result that arrives late;
     * onDestroy cancels whatever is left.
     */
    TrackInfoTask pendingTask;
    /**
     * Set when the audio service connects and cleared only in onDestroy, so it stays set across an
     * unbind in onStop; most playback actions check it and do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * The three receivers (audio, playlist manager, ringtone) are each created and registered in
     * onStart only while null, then unregistered and nulled in onStop, so at most one of each is
     * registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache service connects and nulled in onStop. While it is null, the context-menu
     * download, pin and delete actions fall back to starting AudioCacheService with an intent, and
     * unpin does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Started afresh each time the cache service connects and cancelled in onStop so it does not
     * keep walking the playlist after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds what bindService returned for the cache, so onStop unbinds only a bind the system
     * accepted and onStart does not bind twice.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private static boolean isFirstLaunch = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The toolbar refresh item, or null when the menu is not built yet or has no refresh action;
     * the refresh animation helpers act on it only when set.
     */
    private MenuItem refreshItem;
    /**
     * refreshRunning asks for the refresh animation to start once refreshItem exists,
     * refreshAvailable keeps the refresh action in the menu, playlistExpandable means the list is
     * loaded and expanded through the playlist manager, autoPlayFirst asks refreshList or the
     * service connection to play row 0, and configChanging is set when a non-configuration
     * instance is retained and cleared in onPause.
     */
    private boolean refreshRunning, refreshAvailable, playlistExpandable, autoPlayFirst, configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlayerType preferredStreamType = PlayerType.STREAM;
    private TrackInfoHolder trackInfoLoader;
    /**
     * Looked up in onStart and nulled in onStop; while null, position updates only change the time
     * text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime and setTrackTitle. trackTitleView is dropped in playTrack and
     * onStop, so the next setTrackTitle looks it up again, and updatePlaybackState writes the
     * title only while it is null.
     */
    private TextView currentTimeView, trackTitleView;
    /**
     * Each button is found in onCreate or lazily by updateControls, which shows pause and hides
     * play while playing, and the reverse otherwise.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * permissionRequestCode holds the requested sound kind (1 ringtone, 2 notification, 3 alarm)
     * and pendingRingtoneType the playlist row, both parked while a permission answer is awaited;
     * -1 in both means nothing waits.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Root view of the info dialog, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Compared by isNewHtml with a live stream's URI before a lookup; when they match, no
     * StreamInfoTask runs and the dialog opens with empty stream info. It is saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * Lower-cases the category and appends "_event", so the result is "radio_event".
     */
    private static String getEventName(){
        return "Radio".toLowerCase() + "_event";
    }

    // Handle item click.
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored; any other row is played through playTrack and one play
        // event is logged with the fixed category, action and screen label.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263610");
    }

    // Show context menu.
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // No menu is built without a playlist or for a position outside it.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        // Track info is offered only for a real item; a null entry still gets the other options
        // under the generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row position goes in as the item id and the action as the group id;
            // onContextItemSelected reads them back the same way.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone needs both the flag and a phone; hasTelephony answers true when no
        // TelephonyManager is available, so the option can appear then too.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the view id selects the action.
        if (view == null) return;
        int id = view.getId();
        // Play first hands the service this screen's playlist, then starts the play action at the
        // playlist's current index, or index 0 without a playlist, and logs a play event; without
        // a service reference the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263610");
            }
        } else if (id == R.id.pause) {
            // Pause and stop go straight to the service as start intents; the screen changes only
            // when the service broadcasts its new state.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, skipping goes through the service; otherwise
            // only the local playlist's current index moves and the list is redrawn to show the
            // new row, with a toast when there is no playlist at all.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // The next shuffle mode is chosen from getPlayMode, which prefers the saved preference
            // over the playlist field: SEQUENTIAL turns on SHUFFLE, and any other mode turns it
            // back to SEQUENTIAL.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
            // counts as OFF, so the first tap then gives ONE_TRACK.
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu; -1 cannot be a row, so
        // such items go to the base class untouched.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is parked in pendingItem because onPrepareDialog for
                        // DIALOG_GET_TRACK_INFO starts the lookup from it; nothing happens when
                        // the row has no item.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // With the write-settings grant the sound is set directly (kind 1 ringtone, 2
                    // notification, 3 alarm); without it the kind and row are parked, the user is
                    // offered the system settings screen, and onActivityResult carries on from
                    // there.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // buildNowPlayingText returns an empty string for an item with neither
                            // title nor URI, and the station name for themeIndex is shared
                            // instead.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            case MENU_GROUP_QUEUE_DOWNLOAD:
                // Only a downloadable item that is not a live stream is queued. A play intent for
                // this row is wrapped in a PendingIntent and handed to the cache service as the
                // autoplay intent, together with a PendingIntent for loading the saved playlist
                // file; the title goes along only when non-empty.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio263610_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio263610_PlaylistManager.createLoadIntent(this, "Radio263610_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent is reported with a toast instead of downloading.
                        if (autoplayIntent != null) {
                            // When the cache service is bound the download goes through it
                            // directly; otherwise the same request is sent as a DOWNLOAD intent
                            // carrying the URI, AUTOPLAY true and the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio263610");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_PIN_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Pinning queues a download without autoplay, through the bound service or
                        // a DOWNLOAD intent with AUTOPLAY false; live streams and items that
                        // cannot be downloaded are skipped.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_UNPIN_DOWNLOAD:
                // Unpinning needs the bound cache service and does nothing without it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_STREAM:
            // Both groups play the row the same way a tap does, including the play event.
            case MENU_GROUP_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263610");
                break;
            case MENU_GROUP_PAUSE_CACHED:
                // Pause and stop act only when the service is on this playlist and this row is its
                // current track, and they turn the service's autoplay off before sending the
                // action.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP_CACHED:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP_AND_QUEUE:
                // For the current track of this playlist the service stops at once and the stored
                // progress for the row is reset to 0; for any other row only the progress is
                // reset, which needs the cache service. The list is redrawn only when one of these
                // happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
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
            case MENU_GROUP_UNCACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The cached copy is deleted through the bound service, or with a DELETE
                        // intent when the service is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group matched above counts as consumed, even when a guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is kept for onStart and onStop, which register and
        // unregister the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263610_activity_title);

        // The controls placeholder is replaced by the radio controls layout;
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout, and
        // the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button may already be set, so each is looked up only when still null and then wired to
        // onClick.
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
        SeekBar seekBarView = (SeekBar)findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // The layout must provide the recycler: it and its layout manager are set up here and used
        // by refreshList, playTrack and the list position helpers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }
        boolean needRefreshList = false;
        // Restores the info dialog text, scroll and any pending lookup. An open dialog or a
        // pending lookup sets needRefreshList, which makes the later playlist load pass a maximum
        // age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRefreshList = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needRefreshList = true;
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

            // The refresh flags come back under the same keys onSaveInstanceState wrote them with,
            // so an animation that was running restarts once the menu exists.
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
        // not start the track again; -1 means no track was asked for.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the playlist manager is idle, an expandable list is loaded from its file with a
        // maximum age of 86400000 ms (24 hours), or 0 when a dialog or lookup is being restored; a
        // list that cannot expand is built at once from the four resource arrays with the saved
        // shuffle mode and repeat off.
        if (!Radio263610_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio263610_track_types,
                R.array.Radio263610_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                long maxAge = !showingTrackInfo && !needRefreshList ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Radio263610/radio_playlist_84";
                Playlist.PlaylistBuilder builder = pb.addTracks(
                    this,
                    R.array.Radio263610_track_files,
                    R.array.Radio263610_track_titles,
                    R.array.Radio263610_track_descriptions,
                    R.array.Radio263610_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the list. The flags are worked
            // out again only on a fresh start, since a restore has already read them, and the
            // refresh animation runs while the manager is expanding.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio263610_track_types,
                    R.array.Radio263610_track_files);
            }
            if (Radio263610_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded when a display is available; displayRotation otherwise stays
        // -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the control colours from the toolbar theme;
        // onToolbarSwatchReady may later replace them.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity-managed dialogs are built here once per id and reused until removeDialog;
        // onPrepareDialog fills them each time they are shown.
        Dialog dialog = null;
        switch (id) {
            // The info view is inflated fresh with each dialog and kept in trackInfoView for
            // onPrepareDialog. Both OK and cancel clear showingTrackInfo, so the dialog is not
            // refilled after a later restore.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case DIALOG_GET_TRACK_INFO:
                // Cancelling the progress dialog cancels the running task and forgets the item;
                // removeDialog makes the next showDialog build a new dialog and run
                // onPrepareDialog again. A cancel with no task running does nothing.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Receives the result of a file or remote track lookup for one item and posts it to the
     * activity's handler, so the dialogs are swapped on the thread that owns them.
     */
    private final class TrackInfoCallback implements com.mivorio.dev513556.app519050.TrackInfoCallback {
        private AudioItem item;
        private Radio263610 activity;

        TrackInfoCallback(final Radio263610 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfo(final TrackInfo info) {
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    public void run() {
                        // A null pendingTask means the lookup was cancelled or already answered,
                        // so this result is dropped.
                        if (activity.pendingTask == null) return;
                        activity.removeDialog(DIALOG_GET_TRACK_INFO);
                        // A missing result (the file could not be read) keeps the item's own title
                        // and blanks artist, album and year.
                        boolean found = info != null;
                        // A found info title is added below the item title after two line
                        // separators; for example item "Morning" and info "Song" give "Morning", a
                        // blank line, then "Song". An empty info title leaves the item title
                        // alone.
                        activity.trackInfoTitle =
                            found ? info.title.length() > 0 ?
                                item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + info.title :
                                item.title : item.title;
                        activity.trackInfoArtist = found ? info.artist : "";
                        activity.trackInfoAlbum = found ? info.album : "";
                        activity.trackInfoYear = found ? info.year : "";
                        // File lookups carry no stream statistics, so that section is emptied and
                        // hidden, and the item's own description is shown.
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;

                        // Both markers are cleared before the dialog shows, so a later restore
                        // does not restart the lookup.
                        activity.pendingItem = null;
                        activity.pendingTask = null;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        public void onFailure(int code, Object object, Throwable throwable) {
            // Shouldn't get here.
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml; with lastHtml "u", the value "u"
     * gives false and "v" gives true. It never changes lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Routes stream lookup results to showTrackInfo and records certain error codes in lastHtml.
     */
    private final class StreamInfoCallback implements StreamInfoTask.DownloadListener {
        private AudioItem item;
        private Radio263610 activity;

        StreamInfoCallback(final Radio263610 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onStreamInfo(final StreamInfo info) {
            activity.showTrackInfo(item, info);
        }

        public void onError(String html, int code) {
            // The task follows an error with onStreamInfo(StreamInfo.empty()). Only codes -3 and -1
            // keep the stream's URL as lastHtml, so it is not asked again.
            if (code == -3 || code == -1) {
                activity.lastHtml = html;
            }
        }
    }

    /**
     * The lookup is over (Radio263610TrackInfoCallback, Radio263610ShowTrackInfoTask): no task runs any more.
     */
    void clearTrackInfo() {
        pendingTask = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void loadTrackRating() {
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more.
     */
    void switchToAudioScreen() {
        pendingItem = null;
    }

    /**
     * Clears the lookup markers at once, then on the handler swaps the progress dialog for the
     * info dialog filled from the stream result, starting at the top. Because the markers are
     * cleared before posting, a state save in between records no pending lookup.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. A null or empty result keeps the item title and
     * hides the statistics. Otherwise the statistics are five lines joined by the line separator:
     * online when status is non-zero or offline when it is 0, current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year are always blanked.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + sep + sep + info.getSongTitle() :
                item.title;
            shoutcast =
                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu comes from radio_list_options_menu; share and refresh are then kept or
        // removed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing visible the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareVisible) {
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

        // Without refresh support the item is removed and refreshItem nulled, so the animation
        // helpers do nothing; with it, an animation requested before the menu existed starts now.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    // Menu processing.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The repeat items count as handled only with a playlist. The shuffle items apply the
            // mode but leave handled false, so the base class also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Refresh saves the list position first, because refreshList restores it once the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263610");
                handled = true;
                break;
            case R.id.goto_current_track:
                // This screen has no current-track jump; it only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipped when empty or equal
                // to the no-track string, followed by a space and the current item's URI when that
                // is shareable; without a current track it comes from the playlist's current item,
                // and if still empty the station name is used. For now-playing "X" and URI "u" the
                // text is listening_to("X") plus " u".
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Clean up.
    @Override
    public void onDestroy() {
        // The lookup is cancelled before the activity goes, and the blinker is stopped so its
        // runnable stops changing the time view.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // This is the only place the service reference is dropped; it stays set between onStop and
        // the next start.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause stores the list position, playback state and current track in the activity's
        // preferences.
        saveScrollPosition();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is open; onCreate reads it back and
        // onPrepareDialog restarts the lookup from it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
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
        // These keys are read back in onCreate; their names differ from the fields they hold, so
        // both places must change together.
        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as a configuration change before the base class decides what to
        // keep.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // DIALOG_TRACK_INFO is refilled from the saved fields, and DIALOG_GET_TRACK_INFO starts a
        // lookup, each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section follows one pattern: heading, rule line and text are shown when the
                // field is non-empty and all three hidden otherwise; views missing from the layout
                // are skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    View view;
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied by posting, so it runs after the
                            // new text is laid out; it is only applied when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            break;
            case DIALOG_GET_TRACK_INFO:
                // The lookup is chosen by item kind: a live stream whose URI differs from lastHtml
                // gets a StreamInfoTask; a stream equal to lastHtml shows empty info at once; an
                // asset is read from the app's assets; anything else goes to RemoteTrackInfoTask.
                // Each running task is recorded in pendingTask.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        boolean needRetrieval = isNewHtml(item.uri);
                        if (needRetrieval) {
                            pendingItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String assetPath = item.uri;
                                // Asset paths get the playlist folder in front, or the default
                                // audio folder when there is no playlist; for folder "audio" and
                                // URI "a.mp3" the asset opened is "audio/a.mp3". A null or empty
                                // folder leaves the URI alone.
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, a posted runnable removes the progress dialog and
                    // shows an error toast.
                    if (handler != null) {
                        handler.post(new MissingItemRunnable(this));
                    }
                }
            break;
        }
    }

    /**
     * Being static, it holds the activity explicitly; it removes the progress dialog and shows a
     * not-found toast with the item title in double quotes.
     */
    private static class AssetErrorRunnable implements Runnable {
        private AudioItem item;
        private Radio263610 activity;

        AssetErrorRunnable(final Radio263610 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            // For title Song the message reads: The audio file "Song" could not be found.
            String message = "The audio file %1$s could not be found."
                .replace("%1$s", "\"" + item.title + "\"");
            Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the progress dialog and reports that no item was selected.
     */
    private static class MissingItemRunnable implements Runnable {
        private Radio263610 activity;

        MissingItemRunnable(final Radio263610 activity) {
            this.activity = activity;
        }

        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            String message = "Error: Could not get currently selected item.";
            Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls, but only while the service is on
     * this screen's playlist; events for any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or names no known state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed seek bar and
                    // time, and stops any pause blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    break;
                    case Playing:
                        updatePlaybackState();
                        updateControls(true);
                        stopBlinking();
                    break;
                    // Paused shows play and blinks the time text until playing resumes or stops.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                    break;
                    // Stopped zeroes the progress and clears the title unless it already shows the
                    // no-track string.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    break;
                    default:
                    break;
                }
                // The list is redrawn after every state change so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the seek bar when it exists and always the time text; a
                // missing extra counts as position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Leave now playing text empty if service is stopped and title is set.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the title text; a missing message leaves it as
                // is.
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do.
        }
    }

    /**
     * Checks storage, playlist, item, stream and phone in that order and shows one toast for the
     * first that fails; otherwise it starts SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type. A live stream cannot be used, and the ringtone type also needs
     * a phone.
     */
    private void startRingtoneService(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    /**
     * Accepts the ringtone service's success and error broadcasts without acting on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the current one, takes
     * the saved repeat and shuffle modes and goes to the service; a failed load falls back to
     * expanding, and an expansion error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistMatch is worked out against the old playlist before the swap: the
                // service takes the new list when it had none or held the same playlist.
                boolean playlistMatch =
                    audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode comes from preferences, OFF when unset; an unknown saved name
                // makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio263610_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is written back to its file, and the controls are brought up
                    // to date with the pause blink restored; an expanded list is not saved here.
                    savePlaylistFile();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch =
                    audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Radio263610_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name it does not know; only ERROR_EXPANDING is
                    // acted on.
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

    // Hands the new playlist to the audio service, keeping the service's current track where possible.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a list that does not match the current one but is the
                // same playlist as the new one, the new list's current index comes from the
                // service: its own index while that row still holds its current item, otherwise
                // that item found by identity, then by URI. For example, if row 2 no longer holds
                // the playing item and it sits at row 5 of the new list, row 5 becomes current; if
                // it cannot be found the index is left unchanged.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service on some other playlist is left alone entirely, without
                        // setPlaylist.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the mode on this screen's list and the service's list, stores it under PLAYLIST_MODE so
     * getPlayMode returns it from then on, and shows the message only when non-empty. commit
     * writes synchronously before returning.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like applyShuffleMode, but the service is told through setRepeatMode and the key is
     * REPEAT_MODE, which PlaylistManagerReceiver reads when a new list arrives.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Colours the play, pause and stop icons and the title and time texts. -1 takes the text
     * colour from the toolbar theme, and keeps the previous textColor when the theme has none.
     * accentColor is then derived from textColor through the toolbar theme, or equals it without
     * one.
     */
    private void applyThemeColor(int bgColor) {
        if (bgColor == -1) {
            // Get primary theme color.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                bgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = bgColor;
            }
        } else {
            textColor = bgColor;
        }
        accentColor = textColor;
        // Get derived color.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * With the menu item present its action view is expanded and the request cleared; without it
     * the request stays in refreshRunning and onCreateOptionsMenu starts the animation once the
     * item exists.
     */
    private void startRefreshAnimation() {
        refreshRunning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshRunning = false;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending request, so a later
     * menu build does not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshRunning = false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background colour was found, so the controls keep theirs; the foreground
        // colour always goes to applyThemeColor, where -1 falls back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fgColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A saved PLAYLIST_MODE wins; without one the playlist's mode is used, then the service's,
     * then SEQUENTIAL. An unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        if (saved != null) mode = Playlist.ShuffleMode.valueOf(saved);
        if (mode == null) mode = playlist != null ? playlist.shuffleMode :
            audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item there and a service
     * reference exists, hands over the playlist with autoplay off and starts the play action at
     * that index. trackTitleView is dropped so the title is looked up again. If the service is not
     * bound yet it binds with the same intent; otherwise the controls update at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from just the name and modes, then asks it to
     * rebuild from the four resource arrays and save to Radio263610_playlist.json afterwards. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio263610_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio263610/radio_playlist_84";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlayMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio263610_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263610_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263610_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263610_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263610_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263610_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.action.SAVE", null,
            this, Radio263610_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263610_playlist.json");
        Radio263610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shuffle and repeat modes live in this named file, while the list position goes to the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, along with the playlist's
     * playback state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen; the receivers, controls and
     * skip buttons check this before acting.
     */
    private boolean isPlayingThisPlaylist() {
        return
            audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263610_activity_title);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload the expanded or saved playlist.
        if (playlistExpandable) {
            AdManager.refresh();
            // An EXPANDED status is expanded again, a SAVED one is reloaded with a one-day age
            // limit, and any other status changes nothing.
            PlaylistStatus status = Radio263610_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.action.LOAD", null,
            this, Radio263610_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263610_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again each start, so changes made elsewhere apply on
        // return.
        preferredStreamType = PodcastPreferences.getPlayerType(this);
        // The seek bar is looked up each start because onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // bindRequested stops a second bind while one is pending; playTrack may also have set it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a refused bind is tried again next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio263610.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // A service reference kept from an earlier bind lets the controls update before the new
        // bind completes.
        updatePlaybackState();
    }

    /**
     * False for a missing service or an empty path; otherwise it checks that the file at the cache
     * service's path for that name exists.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0 &&
            new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Runs off the main thread after the cache service connects and walks the playlist, making
     * each cache entry's cached flag and state agree with the files on disk and with what the
     * audio service is doing. The list is redrawn when anything changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio263610 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the updated flag returned by doInBackground.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            boolean updated = false;
            if (playlist != null && cacheService != null) {
                // Only with a connection are QUEUED entries queued again.
                boolean cellularOnline = NetworkState.isConnected();
                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean playingThis = playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = playingThis ? service.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    for (int pos = 0; pos < numItems && !isCancelled(); pos++) {
                        AudioItem item = playlist.getItem(pos);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A pinned entry keeps its pin only while the cached file exists.
                            if (cacheItem.cached) {
                                if (!activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setCached(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (cellularOnline &&
                                cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!playingThis || !isCurrent)) {
                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current item of the playing playlist is then set to STREAMING,
                        // PLAYING or PAUSED from the service; a stopped service leaves its entry
                        // unchanged.
                        if (playingThis && isCurrent) {
                            if (service.isPlaying()) {
                                cacheService.setState(
                                    uri,
                                    service.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                                updated = true;
                            } else if (service.isPaused()) {
                                cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Audio service not bound; only check the cached files.
                    int numItems = playlist.size();
                    // Unlike the branch above, nothing is queued or stopped; only the cached flag
                    // and DOWNLOADED entries are reconciled the same way.
                    for (int pos = 0; pos < numItems && !isCancelled(); pos++) {
                        AudioItem item = playlist.getItem(pos);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved to its file unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio263610_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // The sync task is cancelled before the cache unbinds.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Unbinds even while a bind is still pending, and clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Queued progress ticks are removed so none run while stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();
        // The cached views are dropped and found again on the next start, and any refresh
        // animation stops.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Takes the service from the binder, restores the controls and the pause blink, and adopts the
     * service's list when it is the same playlist so both share one object; a service with no list
     * or an empty one gets this screen's list instead. A pending AutoPlayTrack, or failing that
     * autoPlayFirst, then plays once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Check to see if we're playing this playlist. If so, restore UI.
            updatePlaybackState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            Playlist playlist = Radio263610.this.playlist;
            AudioService svc = audioService;
            if (playlist != null && svc != null) {
                Playlist servicePlaylist = svc.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlist match found, use the service's playlist reference.
                        Radio263610.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // The listener gets the service only while it plays this screen's playlist, and null
            // otherwise.
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };

    /**
     * On each connection it calls switchCache with audio_cache.dat and then mergeCache with
     * Radio263610_cache.dat, and starts a new CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Radio263610_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio263610.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and trackInfoLoader are cleared; cacheService keeps its value until
            // onStop.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; blinkVisible says which comes
     * next.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Stops blinking the current time and leaves it visible.
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the seek bar and time back to zero, looking the bar up again if onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Runs once a second while the service plays: it copies the position to the seek bar and time,
     * showing 0:00 when the position is -1, and reposts itself on the seek bar, or on the time
     * view once the bar is gone. Once playback ends it stops by not reposting.
     */
    private class ProgressUpdater implements Runnable {
        ProgressUpdater() {
        }

        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    }

    /**
     * Works only for this screen's playlist: it sets title, time and buttons from the service and,
     * while playing, removes any queued tick before posting a new one, so only one chain of
     * ProgressUpdater runs.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls(boolean isPlaying) {
        // A service playing another playlist still shows play, since only this playlist counts.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    // Always use this method to reset timer display.
    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Always use this method to set track title text.
    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, and it is saved in
        // onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A single shared runnable, so removeCallbacks can cancel every queued tick.
     */
    private Runnable progressUpdater = new ProgressUpdater();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context menu group ids; each selects an action in onContextItemSelected, with the row
     * position carried as the item id.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_QUEUE_DOWNLOAD = 11;
    private static final int MENU_GROUP_PIN_DOWNLOAD = 12;
    private static final int MENU_GROUP_UNPIN_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE_CACHED = 16;
    private static final int MENU_GROUP_STOP_CACHED = 17;
    private static final int MENU_GROUP_STOP_AND_QUEUE = 18;
    private static final int MENU_GROUP_UNCACHE = 19;
    /**
     * Ids of the two activity-managed dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Preference keys in getPrefs for the shuffle and repeat modes.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private String statusText;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity and may change its views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBound is set in onServiceConnected; bindRequested marks a bind call that onStop has
     * not yet undone.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * All three start false, and the context menu checks each before offering or acting on its
     * sound option.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    private boolean shareAllowed = true, shareVisible = true;
    private int toolbarColor;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * -1 means none; set from the AutoPlayTrack extra and cleared after one use.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private boolean blinkVisible = false;

    /**
     * This builds the listening_to text. Album, artist and year (year taken from item.extra) go in
     * parentheses in that order, comma separated, skipping empty ones. For example, title "T",
     * album "A" and year "Y" give "T (A, Y)". A named item then gets a space and its path. Without
     * a title the path alone is used, and with neither, the result is an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // With album "A", artist "R" and year "Y" the text is "T (A, R, Y)"; artist and year
            // alone give "T (R, Y)".
            if (hasAlbum || hasArtist || hasYear) {
                title = title + " (";
                if (hasAlbum) {
                    title = title + album;
                    if (hasArtist) {
                        title = title + ", " + artist;
                    }
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasArtist) {
                    title = title + artist;
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasYear) {
                    title = title + year;
                }
                title = title + ")";
            }
            if (item.hasShareableUri()) {
                if (title.length() > 0) title = title + " ";
                title = title + item.uri;
            }
            nowPlayingText = title;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        // Only a non-empty result is wrapped in the listening_to string.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, a granted permission resumes the parked request,
        // passing the kind and row that requestWriteSettingsPermission stored; otherwise both are
        // dropped.
        if (requestCode == SET_RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound kind passed to requestPermissions, and pendingRingtoneType
        // still holds the row, so each granted case starts the service for that row. The parked
        // values are cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // With no TelephonyManager the device counts as a phone; otherwise it needs a phone type
        // other than NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Parks kind and row, then starts the ringtone service at once when writing to external
     * storage is granted. Otherwise it asks for WRITE_EXTERNAL_STORAGE with the kind as request
     * code, after an explanation dialog when the system suggests one, and
     * onRequestPermissionsResult carries on.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = position;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here means a later settings return does not repeat the request.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Radio263610.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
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
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            }
        }
    }

    /**
     * Parks the request and, if the user agrees, opens the system screen for this package's
     * write-settings grant with SET_RINGTONE_REQUEST_CODE, so onActivityResult can resume;
     * refusing or cancelling drops the parked values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = position;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                            startActivityForResult(settingsIntent, SET_RINGTONE_REQUEST_CODE);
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
            });
    }

    /**
     * Before Android M there is no separate grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                android.provider.Settings.System.canWrite(this) :
                true;
        return canWriteSettings;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * One Toast is kept and its text changed, so repeated messages reuse it instead of building
     * new ones; empty or null messages show nothing.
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
     * Creates the adapter the first time and later gives it the new list, then restores the scroll
     * position. A pending autoplay then plays only if the service is stopped, or paused on another
     * playlist. Either branch ends with autoPlayFirst false, and the track branch also clears
     * autoPlayTrack; without a list or service both stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_radio263610));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        Playlist playlist = Radio263610.this.playlist;
        AudioService svc = audioService;
        if (playlist == null || svc == null) return;
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(svc.getPlaylist());
            if (svc.isStopped() || (svc.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean isSamePlaylist = playlist.isSamePlaylist(svc.getPlaylist());
            if (svc.isStopped() || (svc.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * Checked in onActivityResult to recognise the return from the write-settings screen.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 50;
    private Toast toast = null;

}
