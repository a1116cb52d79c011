/*
 * An Android activity that lists the tracks of one station playlist in a RecyclerView and drives
 * playback, caching, sharing, ringtone setting and track-info dialogs for them. It binds to
 * AudioService for playback and to AudioCacheService for downloads in onStart, registers local
 * broadcast receivers for service state, ringtone results and playlist-manager results, and
 * releases all of these in onStop. The playlist is either built directly from resource arrays or
 * loaded and expanded by the playlist manager service, whose broadcasts make the activity adopt
 * the manager's last playlist and hand it to the audio service. Track info follows the legacy
 * showDialog path: a progress dialog starts a background task, its callback calls showTrackInfo,
 * and onPrepareDialog fills the info dialog from shared fields.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener. Most state lives in fields that lifecycle callbacks, the two service
 * connections and the broadcast receivers read and write, so they all expect to run on the main
 * thread.
 */
public class Shoutcastradio_1627137094_524f674224 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, and
     * removeDialog uses them to discard a cached dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker appThemeHelper = new MivorioActivity.ParentChecker();

    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the
     * toast already showing instead of stacking toasts.
     */
    private Toast toast = null;

    protected LinearLayoutManager layoutManager;
    private String statusText;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item. It survives recreation under the "StartProgressWhenActionReady"
     * key.
     */
    private boolean refreshActionPending;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The running track-info fetch, kept so it can be cancelled from onDestroy or from the
     * progress dialog's cancel listener; the info callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;

    private TextView trackTitleView;
    private View trackInfoView;
    private SeekBar seekBar;

    /**
     * showTrackInfo sets showingTrackInfo together with the trackInfo strings, onPrepareDialog
     * reads them to fill the info dialog, and onSaveInstanceState stores them all so a recreated
     * activity can show the same dialog again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured on save and reapplied after
     * the description is laid out; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * because onPrepareDialog reads it to choose and start a task, and it is saved as a Parcelable
     * so a pending fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Volatile so a write made off the main thread is visible to isNewBadUrl on the main thread;
     * saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;

    private Playlist playlist;

    private int toolbarColor;

    /**
     * Whether the options menu keeps its refresh item; true whenever the playlist is expandable,
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand; decides between
     * loading through the manager and building the playlist in place, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    // True if we should start playing when the playlist loads if we're not already playing something
    private boolean startPlaybackPending;
    private boolean isRetained;

    private TrackInfoHolder cacheReference;

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames' default index, and
     * the share actions use it to fall back to the station name.
     */
    int toolbarThemeIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * serviceConnected is true between onServiceConnected and unbind or disconnect; serviceBinding
     * is true while a bind is requested but not yet connected. onStart binds only when both are
     * false.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService, so it is true as soon as the bind request is accepted,
     * before audioCacheService is assigned; that is why callers test audioCacheService itself for
     * null.
     */
    private boolean audioCacheBound;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * permission step; -1 in both means nothing pending. They carry the request across the confirm
     * dialog, the system settings screen and the permission result.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneItem = -1;

    /**
     * Starting colours before any theme colour is known; applyThemeColors overwrites primaryColor
     * when the theme or the toolbar swatch supplies one, and sets secondaryColor on each call.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected; with ringtone,
     * notification and alarm off their menu entries are not added and their handlers return at
     * once. shareInActionBar decides whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Toggled on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshList can play it first does so and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so posted
     * runnables run on the main thread where dialogs and toasts can be touched.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Receives the bound AudioService and reconciles its playlist with the activity's: adopt the
     * service's copy when it is the same playlist, otherwise install ours if the service has none,
     * then serve any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null; every use below checks audioService before calling
            // it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            serviceBinding = false;

            // Refreshes title, time and buttons now that the service is known; it returns early
            // unless the service is on this playlist.
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service playlist with at least one track wins over ours only when
                // isSamePlaylist says it is ours; a different non-empty playlist is left alone, so
                // binding never interrupts another station.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Audio service has a playlist set. If it is ours, adopt the service's copy.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Replacing our object with the service's keeps the current index and
                        // playback state shown in the list identical to what is playing, and later
                        // changes such as shuffle mode affect both.
                        playlist = audioServicePlaylist;
                        // Every hand-off to the service in this activity sets playerType to 3, the
                        // same value sent as the PLAYER_TYPE extra in intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Audio service didn't have a playlist so set ours as the current one on the audioService.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes precedence; the early return
                // skips startPlaybackPending, which is cleared because the autoplay already covers
                // it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // onStart binds again because both flags are then false.
            serviceConnected = false;
        }
    };

    /**
     * Receives the cache service and points it at the cache files; the reference is dropped in
     * onStop when the service is unbound.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // switchCache runs before mergeCache, so the station's own file is merged into the
            // cache that switchCache selected.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1627137094_524f674224_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost connection clears audioCacheBound, so the next onStart binds again.
            audioCacheBound = false;
            cacheReference = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer timerPulse = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Polls the service once per second: it writes the position to the seek bar when present and
     * always to the time text, and reschedules itself only while the service reports playing, so
     * it stops by itself when playback pauses or stops. A position of -1 means unknown and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            String timeString;
            if (seekBar != null) {
                int positionMillisecs = audioService.getPosition();
                if (positionMillisecs != -1) {
                    seekBar.setProgress(positionMillisecs);
                    timeString = TimeFormatter.format(positionMillisecs);
                    setTimeText(timeString);
                } else {
                    // The seek bar receives -1 as is; SeekBar clamps progress into its range, so
                    // the thumb rests at the start.
                    seekBar.setProgress(positionMillisecs);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The next tick is posted on whichever view is present; onStop and
                    // updateNowPlayingUi remove the callback from currentTimeView.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int positionMillisecs = audioService.getPosition();
                if (positionMillisecs != -1) {
                    timeString = TimeFormatter.format(positionMillisecs);
                    setTimeText(timeString);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Yields "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1627137094_524f674224_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds share text for one item. A non-empty title gets a bracketed list of the non-empty
     * album, artist and year, comma-separated, then a space and the uri when the item has a
     * shareable uri; with no title the bare uri is used. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". A null item, or one with no title and no uri,
     * yields "".
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title).append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(')');
                    title = builder.toString();
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Wraps only non-empty text in the listening_to string; empty text stays empty.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Context entries are added with the playlist index as the item id and the action as the group
     * id, so the id selects the track and the group selects what to do. An id of -1 is left to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextIndex = item.getItemId();
        if (contextIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        Intent intent;
        AudioItem track;
        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 share one flow: if the system lets the app write settings, go
            // straight to the storage-permission step; otherwise ask first, and onActivityResult
            // continues with the saved type and index once the user returns.
            case 1: // ringtone
                if (!ringtoneEnabled) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(1, contextIndex);
                } else {
                    requestWriteSettingsPermission(1, contextIndex);
                }
                break;

            case 2: // notification sound
                if (!notificationEnabled) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(2, contextIndex);
                } else {
                    requestWriteSettingsPermission(2, contextIndex);
                }
                break;
            case 3: // alarm sound
                if (!alarmEnabled) {
                    return true;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(3, contextIndex);
                } else {
                    requestWriteSettingsPermission(3, contextIndex);
                }
                break;
            case 4: // share
                if (!shareEnabled) {
                    return true;
                }

                // Shares text for the long-pressed item, falling back to "listening to" plus the
                // station name when the item has nothing to describe; a missing item or playlist
                // shows an error toast and nothing is sent.
                intent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(contextIndex);
                    String nowPlaying;
                    if (trackItem != null) {
                        nowPlaying = describeNowPlaying(trackItem);
                        // describeNowPlaying returns empty text when there is nothing to describe.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, StationNames.getName(this, toolbarThemeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            // pendingTrackItem must be set before showDialog because onPrepareDialog reads it to
            // decide which info task to start.
            case 6: // Track info
                if (playlist != null) {
                    track = playlist.getItem(contextIndex);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Only downloadable items that are not live streams qualify. Builds a PendingIntent
            // that will start AudioService's PLAY action on this track and playlist, with a nested
            // PendingIntent that reloads the saved playlist file, and gives it to the cache
            // service to fire after the download completes. Each PendingIntent takes a fresh
            // RequestCodes.next() value so the two do not replace each other.
            case 11: // Download and play track
                if (playlist != null) {
                    track = playlist.getItem(contextIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist queue = playlist;
                        String title = track.title;
                        Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", contextIndex);
                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (queue != null) {
                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", queue.id);
                        }
                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1627137094_524f674224_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1627137094_524f674224_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1627137094_524f674224_playlist.json");
                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingStartIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                startIntent,
                                0);

                        if (pendingStartIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes as a started-service DOWNLOAD intent
                            // carrying the uri, the autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingStartIntent);
                            } else {
                                // No bound cache service, so start it with an intent.
                                Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingStartIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627137094_524f674224");
                        }
                    }
                }
                break;

            // Queues a download without autoplay, through the bound service when available or a
            // DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12: // Cache track
                if (playlist != null) {
                    track = playlist.getItem(contextIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; with no binding the request is dropped
            // silently.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(contextIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Both states play the item immediately and log a play event, the same as a normal
            // tap.
            case 14: // download queued
            case 15: // download completed
                playTrack(contextIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627137094_524f674224");
                break;

            // Pause applies only when the service plays this playlist and the chosen row is its
            // current track; any other row is consumed without effect by returning true.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!playingSamePlaylist || !playlist.isCurrentIndex(contextIndex)) {
                        return true;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Same guard as pause: only the current track of the playlist being played can be
            // stopped from the menu.
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!playingSamePlaylist || !playlist.isCurrentIndex(contextIndex)) {
                        return true;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the playing track the service stops playback first; in both branches the cache
            // progress of the uri is reset to 0 when the cache service is bound. The list is
            // redrawn only when something was changed, which for a non-current track requires the
            // cache binding.
            case 18: // Delete
                if (audioService != null && playlist != null) {
                    boolean deleted = false;
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingSamePlaylist && playlist.isCurrentIndex(contextIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
                        }
                        deleted = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the item's cache entry through the bound service, or through a
            // started-service DELETE intent when not bound.
            case 19: // Delete cache
                if (playlist != null) {
                    track = playlist.getItem(contextIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled by the switch reports the item as consumed.
        return handled;
    }

    /**
     * Entered with the storage permission still to check. pendingRingtoneType and
     * pendingRingtoneItem are saved first because the request result arrives later in
     * onRequestPermissionsResult. Without the permission it asks, after a rationale dialog when
     * the system advises one, using the ringtone type (1, 2 or 3) as request code; with it the
     * ringtone is set now and the pending pair cleared.
     */
    private void requestRingtonePermission(int requestCode, int contextIndex) {
        pendingRingtoneType = requestCode;
        pendingRingtoneItem = contextIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRingtoneType as the request code, which
                                        // equals requestCode unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1627137094_524f674224.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        // Cancel and any other button abandon the request by
                                        // clearing the pending pair, so a later result cannot act
                                        // on a stale index.
                                        pendingRingtoneType = -1;
                                        pendingRingtoneItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(contextIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(contextIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(contextIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneItem = -1;
        }
    }

    /**
     * Adds entries only for a valid index. Track info needs a non-null item, and the ringtone
     * entry also needs a phone radio; group ids are the codes onContextItemSelected switches on,
     * and the index travels as the item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int contextIndex) {
        if (playlist != null && playlist.isValidIndex(contextIndex)) {
            AudioItem item = playlist.getItem(contextIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, contextIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, contextIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, contextIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, contextIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, contextIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored; any other index plays
     * immediately.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627137094_524f674224");
    }

    /**
     * Builds the controls and list, restores saved UI state, then either starts a playlist load
     * through the manager or builds the playlist from resources, and finally applies theme
     * colours. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1627137094_524f674224_activity_title);

        // Swaps the ViewStub for the radio control layout; if inflation gives no view the stub is
        // hidden.
        ViewStub controlHost = (ViewStub) findViewById(R.id.music_controls);
        if (controlHost != null) {
            controlHost.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            controlHost.setInflatedId(View.NO_ID);
            if (controlHost.inflate() == null) {
                controlHost.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when its field is still null and gets this activity as
        // click listener; onClick switches on the view id.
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
        // Only the listener is attached here; the seekBar field is assigned in onStart and cleared
        // in onStop.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not alter its own size, so it
        // can skip relayout of the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarThemeIndex == -1) {
            toolbarThemeIndex = StationNames.getDefaultIndex(this);
        }

        // trackInfoRestored becomes true when the info dialog was showing or a fetch was pending;
        // it later lowers the accepted playlist age to 0.
        boolean trackInfoRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRestored = showingTrackInfo;
            // The keys here must match those written in onSaveInstanceState; a missing string key
            // yields null.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text only when one was saved; setTrackTitle also records it in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each create; refreshList and onServiceConnected play track 0 only when it has
        // been set to true.
        startPlaybackPending = false;
        // When the manager is not already loading or expanding, the choice depends on the resource
        // arrays: an expandable playlist is requested from the manager, while a plain one is built
        // here and shown at once.
        if (!Shoutcastradio_1627137094_524f674224_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1627137094_524f674224_track_types, R.array.Shoutcastradio_1627137094_524f674224_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a fresh start, a saved playlist up to one day old is accepted.
                // Zero is passed while a track-info dialog is showing or
                // being restored.
                long maxAge = !showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Uses the same name, source, repeat mode and owner class as expandPlaylist, with
                // the shuffle mode taken from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1627137094_524f674224/radio_playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Shoutcastradio_1627137094_524f674224_track_files, R.array.Shoutcastradio_1627137094_524f674224_track_titles, R.array.Shoutcastradio_1627137094_524f674224_track_descriptions, R.array.Shoutcastradio_1627137094_524f674224_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A load or expansion is already running, so no new one starts; its broadcast will
            // deliver the playlist. The expandable flag is recomputed only on a fresh start
            // because a recreated activity restored it above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1627137094_524f674224_track_types, R.array.Shoutcastradio_1627137094_524f674224_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is in progress; if the menu does not
            // exist yet, showRefreshAction marks it pending.
            if (Shoutcastradio_1627137094_524f674224_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to read the text colour from the toolbar theme rather than from
        // a swatch.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu, pins the share item to the action bar or removes it, and keeps
     * the refresh item only when needRefreshAction is true. The kept item is remembered in
     * refreshMenuItem so showRefreshAction and hideRefreshAction can expand and collapse it, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInActionBar) {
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns true for items handled here; anything else, and both shuffle items, also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // Repeat items act only when a playlist exists; with none, handled stays false and the
            // item falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // handled stays false here, so after the mode is saved the item is still passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;

            // The scroll position is saved before expansion so refreshList can scroll back to it
            // once the expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1627137094_524f674224");
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text, unless it is empty or equals the no_track
            // string, followed by the current item's uri when shareable. With no current track in
            // the service it describes this playlist's current item, and as a last resort shares
            // "listening to" plus the station name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String np = audioService.getNowPlayingText();
                    if (np != null && np.length() > 0 && !np.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, np);
                    }
                    AudioItem itemChecked = audioService.getCurrentItem();
                    if (itemChecked != null && itemChecked.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + itemChecked.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, toolbarThemeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancelling the fetch keeps its callback from showing a dialog on a finished activity; the
     * blink timer is stopped and the service reference dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (timerPulse != null) {
            timerPulse.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row so refreshList can restore it when the list is shown
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance when the activity
        // is being recreated.
        isRetained = false;
    }

    /**
     * Coming back from the background with an expandable playlist: refreshes ads, then asks the
     * manager's stored status; EXPANDED triggers a fresh expansion, SAVED a load that accepts a
     * file up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1627137094_524f674224_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ignores null views. Transport buttons send actions to the bound service as started-service
     * intents; with no service bound they do nothing.
     */
    @Override
    public void onClick(View v) {
        boolean playingSamePlaylist;
        if (v != null) {
            switch (v.getId()) {
                // Hands this playlist to the service before starting it, so play always starts
                // this station at its current index, or index 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                                playlist != null ?
                                        playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627137094_524f674224");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local current index moves and the list is redrawn, so the next play starts
                // from there.
                case R.id.prev:
                    playingSamePlaylist = isPlayingThisPlaylist();
                    if (playingSamePlaylist) {
                        startService(new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    playingSamePlaylist = isPlayingThisPlaylist();
                    if (playingSamePlaylist) {
                        startService(new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between sequential and shuffle and shows a toast naming the new mode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // A null playlist or repeat mode counts as OFF. Each tap cycles OFF to ONE_TRACK,
                // ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
                case R.id.indicator_repeat:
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its name under
     * "REPEAT_MODE"; the playlist-manager receiver reads that key back when a loaded or expanded
     * playlist arrives. commit writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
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
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object after adoption, and stores its name under "PLAYLIST_MODE" for getShuffleMode to read
     * back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * False whenever the service or the playlist is missing; otherwise defers to
     * Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is showing and its view exists; otherwise the last stored value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns false only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager is
     * treated as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions grant the right at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the ringtone request and, after the user confirms, opens the system screen where
     * this package can be allowed to write settings. The result comes back in onActivityResult
     * with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextIndex) {
        pendingRingtoneType = requestCode;
        pendingRingtoneItem = contextIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                Shoutcastradio_1627137094_524f674224.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall-through
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneItem = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons, so callers switch on the button constant; dismissing by
     * back or touching outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by requestRingtonePermission. An empty
     * grantResults array, as when the request is interrupted, counts as a denial. The pending pair
     * is cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneItem = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. If the right is now granted and a request is
     * pending, it continues to the storage-permission step with the saved type and index;
     * otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingRingtoneItem != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingRingtoneItem);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneItem = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; setAsRingtone requires it.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Binds both services, registers the three receivers and refreshes the now-playing controls.
     * onStop undoes each step, and the null checks on the receivers keep them from being
     * registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still connecting. Both flags are
        // reset in onStop.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            // The START intent is used only for binding; BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts carry state, now-playing text, position, track changes and errors;
        // AudioServiceReceiver ignores them unless the service plays this playlist.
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

        // Load, not-loaded, saved, expanded and error results from the playlist manager, handled
        // by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Found again on each start because onStop sets it to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Usually returns early here because audioService is only assigned when the bind connects;
        // onServiceConnected calls it again.
        updateNowPlayingUi();
    }

    /**
     * Brings title, elapsed time and play/pause buttons in line with the service, and restarts the
     * one-second progress polling while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            // We can get a broadcast before we have attached to the audioService
            return;
        }
        if (audioService.hasCurrentTrack()) {
            // The title is taken from the service only when trackTitleView is null, which holds
            // after onStop and playTrack reset it; broadcasts update it otherwise.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int positionMillisecs = audioService.getPosition();
            String timeString = positionMillisecs != -1 ? TimeFormatter.format(positionMillisecs) : "0:00";
            setTimeText(timeString);
            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing the callback before posting keeps exactly one progress poller queued on
                // the view.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            // No track loaded
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services, unregisters the receivers and stops the UI timers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1627137094_524f674224_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind an established or pending connection. Resetting both flags lets the next onStart
        // bind again.
        if (serviceConnected || serviceBinding) {
            // Unbinding also covers a bind that has not yet connected; with both flags reset, the
            // next onStart binds afresh.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlink();
        // Cleared so the next updateNowPlayingUi sets the title again and onStart looks the seek
        // bar up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Passes the current playlist to the manager through setLastPlaylist before starting the SAVE
     * action, which names the target file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1627137094_524f674224_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627137094_524f674224_playlist.json");
        Shoutcastradio_1627137094_524f674224_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this station's name, source, shuffle mode,
     * repeat OFF and owner class, then sends the resource ids of the track arrays and asks it to
     * save after expanding. The application context outlives this activity. The refresh spinner
     * stays until the EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1627137094_524f674224_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1627137094_524f674224/radio_playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1627137094_524f674224_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1627137094_524f674224_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1627137094_524f674224_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1627137094_524f674224_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1627137094_524f674224_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627137094_524f674224_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Dialogs created here are cached by the Activity until removeDialog; onPrepareDialog runs
     * before each showing and fills in or starts the work.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, drops the pending item and
                // removes the dialog, so the next request gets a new dialog and onPrepareDialog
                // starts a new task. With no task running nothing is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        super.onPrepareDialog(id, dialog);
        // For the progress dialog, picks the fetch by item kind: live streams use StreamInfoTask,
        // assets AssetInfoTask, and anything else RemoteTrackInfoTask. For the info dialog, fills
        // the views from the trackInfo fields.
        if (id != DIALOG_TRACK_INFO) {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem item = pendingTrackItem;
                // With no pending item the dialog cannot proceed; removing it and showing the
                // toast are posted so they run after onPrepareDialog returns.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Shoutcastradio_1627137094_524f674224.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // Example: if the status page for a stream uri failed last time, lastBadUrl
                    // holds that uri, so asking again skips the network and shows the stream with
                    // empty info at once.
                    if (isNewBadUrl(item.uri)) {
                        pendingTrackItem = item;
                        // Shoutcastradio_1627137094_524f674224_DownloadListener keeps a failed status page's URL in
                        // lastBadUrl and shows the info (empty after a failure).
                        StreamInfoTask.DownloadListener handler = new Shoutcastradio_1627137094_524f674224_DownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(handler);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    String fileName;
                    pendingTrackItem = item;
                    // Shoutcastradio_1627137094_524f674224_TrackInfoCallback shows the file's tags.
                    TrackInfoCallback handler = new Shoutcastradio_1627137094_524f674224_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(handler);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // Example: folder "audio" and uri "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder opens the uri as the asset
                            // name. Without a playlist the default audio folder is used.
                            String audioFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (audioFolder == null || "".equals(audioFolder)) {
                                fileName = uri;
                            } else {
                                // Have a non-empty folder
                                fileName = audioFolder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(
                                                Shoutcastradio_1627137094_524f674224.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(handler);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            TextView value = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (value != null) {
                value.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Artist
            View label = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            value = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackInfoArtist);
                    value.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (value != null) {
                    value.setVisibility(View.GONE);
                }
            }

            // Album
            label = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            value = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackInfoAlbum);
                    value.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (value != null) {
                    value.setVisibility(View.GONE);
                }
            }

            // Year
            label = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            value = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackInfoYear);
                    value.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (value != null) {
                    value.setVisibility(View.GONE);
                }
            }

            // Shoutcast
            label = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackInfoShoutcast);
                    value.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (value != null) {
                    value.setVisibility(View.GONE);
                }
            }

            // Description
            label = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            value = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (value != null) {
                    value.setText(trackInfoDescription);
                    value.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it happens after the new description text is laid
                    // out; otherwise the saved offset could exceed the current content height.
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
                if (label != null) {
                    label.setVisibility(View.GONE);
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

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for TYPE_RINGTONE only, that the device has a
     * phone radio. It then passes item, folder and type to SetRingtoneService. Each failure shows
     * its own toast.
     */
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Reached only when the playlist is null; every branch inside the playlist check
            // returns.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return appThemeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The stored "PLAYLIST_MODE" name wins; without one the mode falls back to the playlist, then
     * the service, then SEQUENTIAL. valueOf throws for a name that is not a ShuffleMode constant,
     * and setShuffleMode writes only mode.name().
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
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
     * Shows the current playlist, creating the adapter with this activity as its three listeners
     * on first use and swapping the playlist afterwards, restores the saved scroll row, then
     * serves a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1627137094_524f674224));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean audioServiceSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on a different playlist; && binds
                // tighter than ||. Example: paused on this playlist, nothing starts so the user
                // can resume; paused on another station, the requested track starts.
                if (audioService.isStopped() || audioService.isPaused() && !audioServiceSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is consumed even when it did not play, so it is never
                // retried.
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                // If nothing is playing, or another playlist is paused, play this one.
                boolean audioServiceSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !audioServiceSamePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise onServiceConnected can
            // still act on it.
            startPlaybackPending = false;
        }
    }

    /**
     * A fixed preference file name, so repeat and shuffle modes are read from the same file
     * regardless of which activity wrote them.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the row saved by saveScrollPosition from this activity's private preferences; with
     * none stored it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollItem);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, plus the
     * playlist's playback state name and current index when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem = firstVisibleItem == RecyclerView.NO_POSITION ? 0 : firstVisibleItem;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks the index current, then looks the item up through the adapter; without an adapter item
     * or a bound service only the index changes. Otherwise the service gets this playlist and a
     * PLAY intent for the index. The same intent is used to bind if no connection exists yet, and
     * onServiceConnected then refreshes the UI.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Cleared so updateNowPlayingUi takes the new track's title from the service.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means the swatch gave no background colour; the control bar keeps its colour, but the
     * text colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge ms; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1627137094_524f674224_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627137094_524f674224_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ignores null or empty messages; the single toast is reused so rapid taps do not queue
     * several toasts.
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
     * Looks the time view up lazily, so it works before and after onStop nulls related views;
     * without the view the text is dropped.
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
     * statusText is recorded even when the view is missing, so it is saved on rotation and
     * compared by the broadcast handlers.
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

    private void startBlink() {
        if (timerPulse != null) {
            timerPulse.start();
        }
    }

    /**
     * Does nothing unless currentTimeView exists; otherwise it stops the timer and leaves the time
     * visible rather than mid-blink.
     */
    private void stopBlink() {
        if (timerPulse != null && currentTimeView != null) {
            timerPulse.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view as a busy indicator; before the menu exists the
     * request is remembered in refreshActionPending.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu isn't ready yet; show the action once it is.
            pending = true;
        }
        refreshActionPending = pending;
    }

    /**
     * Collapses the action view if the menu exists and clears any pending request in both cases.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionPending = false;
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file at the cache path the
     * service maps it to.
     */
    private boolean isCacheFileReady(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track if it is still present.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or new playlist nothing happens. If the service has no playlist the
        // new one is installed directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the one shown, the new playlist is
                // installed only if it is the same playlist; another station's playlist makes the
                // method return untouched.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentAudioIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted when its item equals what the service
                    // reports as playing; otherwise the playing item is searched in the new
                    // playlist, first as an item and then by uri. Example: index 4 no longer holds
                    // the playing item and the new list has it at 2, so index 2 becomes current.
                    if (currentAudioIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentAudioIndex), audioService.getCurrentItem())) {
                        // Find the track the service is playing in the new playlist, by item and then by url.
                        AudioItem currentAudioServiceItem = audioService.getCurrentItem();
                        if (currentAudioServiceItem != null) {
                            currentAudioIndex = newPlaylist.indexOf(currentAudioServiceItem);
                            if (currentAudioIndex == -1) {
                                currentAudioIndex = newPlaylist.indexOfUri(currentAudioServiceItem.uri);
                            }
                        } else {
                            currentAudioIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentAudioIndex)) {
                        newPlaylist.setCurrentIndex(currentAudioIndex);
                    }
                }
                // Copies the service's playback state so the list shows the right playing or
                // paused marks.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // The steps of showing a file's tags, called by Shoutcastradio_1627137094_524f674224_TrackInfoCallback and Shoutcastradio_1627137094_524f674224_ShowTrackInfoTask.
    void clearPendingTrackInfo() {
        // Clearing the task means onDestroy and the progress dialog's cancel find nothing to
        // cancel.
        trackInfoTask = null;
    }

    void resetTrackInfoDialog() {
        // Clearing the item stops a recreated activity from restarting the fetch.
        pendingTrackItem = null;
    }

    void updateTrackInfoViews() {
        // New info starts at the top of the dialog's scroll view.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and pending item at once, then on the main thread removes the progress
     * dialog, fills the trackInfo fields and shows the info dialog, which onPrepareDialog fills
     * from those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // Compared by reference with StreamInfo.empty(); an empty or null result shows
                    // only the item's title and no stream section.
                    if (info != null && info != StreamInfo.empty()) {
                        String cr = System.getProperty("line.separator");
                        // Example: title "Station" with song "Tune" gives "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + cr + cr + info.getSongTitle()
                                : item.title;
                        // Five lines: online when status is non-zero and offline when it is 0,
                        // then current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + cr
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + cr
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Empty strings hide the artist, album and year sections; the description
                    // comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url or one equal to lastBadUrl; true otherwise, including when lastBadUrl
     * is null.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Shows pause only when the service is playing and on this playlist, otherwise play. Example:
     * another station is playing, so isPlaying is true but play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException with the value in the message.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * With -1 the colour comes from the toolbar theme's text colour; if the theme has no
     * toolbar_theme attribute, primaryColor keeps its previous value. secondaryColor becomes the
     * theme's accent colour, or primaryColor without a theme. Play, pause and stop icons are
     * tinted with SRC_IN and the title and time text coloured with primaryColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int titleColorAttr;
            if ((titleColorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, titleColorAttr));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int titleColorAttr;
        if ((titleColorAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, titleColorAttr), primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
     * Responds to playlist load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is bound and either
                // has no playlist or holds one that is the same as the old local playlist. A null
                // service gives false, which the later audioService.setPlaylist call relies on.
                boolean audioServiceSamePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // A missing key falls back to OFF; a stored value must be a RepeatMode name, which
                // setRepeatMode guarantees.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Shoutcastradio_1627137094_524f674224_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    // The loaded playlist replaces the local one, takes the saved repeat and
                    // shuffle modes, is reconciled with the service, shown, and then saved again.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (audioServiceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the manager is asked to build it from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceSamePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaylistPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Handled like a load, without the extra save; the refresh spinner is hidden
                // whether or not a playlist arrived.
                Playlist expanded = Shoutcastradio_1627137094_524f674224_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (audioServiceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627137094_524f674224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI here, by hiding the refresh spinner.
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Translates audio service broadcasts into control updates, dropping every broadcast while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // We only want to hear about track change events if they are for the current playlist
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant, since valueOf throws for
                // anything else.
                String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While preparing, the title shows the service's now-playing text, pause is
                    // shown, blinking stops and the progress resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // On stop, the seek bar and time reset and play is shown; the title is blanked
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused playback shows play and starts blinking the elapsed time until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list because rows reflect the playing state of
                // their track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Notify the adapter that whatever has changed about the playback
                    // state should be reflected in the view.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar when present and always updates the time text; a missing
                // extra counts as 0 ms.
                if (seekBar != null) {
                    int newPositionMillisecs = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPositionMillisecs);
                    setTimeText(TimeFormatter.format(newPositionMillisecs));
                } else {
                    int newPositionMillisecs = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPositionMillisecs));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes the no_track string; a non-empty text while the
                // service is stopped becomes "" unless the title already shows no_track.
                if (titleString == null || titleString.length() == 0) {
                    titleString = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    titleString = "";
                }
                setTrackTitle(titleString);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files and playback state for every
     * playlist item. It returns true when any record changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1627137094_524f674224 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // isCacheFileReady counts only when wifi is true, so without wifi every pinned
                // entry is unpinned and every DOWNLOADED entry reset to NONE.
                boolean wifi = NetworkState.isWifi();
                boolean mobileDownloads = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean audioServiceOnPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(); isCurrentItem is only used together with
                    // audioServiceOnPlaylist.
                    AudioItem currentItem = audioServiceOnPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (!(wifi && activity.isCacheFileReady(cacheItem.fileName))) {
                                    // The pinned file is missing; unpin it.
                                    activity.audioCacheService.setCached(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // What we think is cached.  Verify that it is *actually* cached.
                                if (wifi && activity.isCacheFileReady(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // While connected, queued entries for downloadable non-stream items
                            // are handed to the cache service again.
                            if (mobileDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!audioServiceOnPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other state skips the write.
                        if (audioServiceOnPlaylist && isCurrentItem) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setState(url, cacheState);
                            result = true;
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded checks run; playback states
                    // are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (wifi && activity.isCacheFileReady(cacheItem.fileName)) {
                                    continue;
                                }
                                // The pinned file is missing; unpin it.
                                activity.audioCacheService.setCached(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // What we think is cached.  Verify that it is *actually* cached.
                                if (wifi && activity.isCacheFileReady(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is cast back to Boolean; the list is redrawn only when the task was not
         * cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object results) {
            Boolean resultsReturned = (Boolean) results;
            if (!isCancelled() && resultsReturned && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // Notify the adapter that whatever has changed about the playback
                    // state should be reflected in the view.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
