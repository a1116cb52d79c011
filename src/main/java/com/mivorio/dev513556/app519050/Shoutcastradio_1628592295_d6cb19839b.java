/*
 * Runs a radio station screen: it lists the station playlist in a RecyclerView and drives playback
 * through a bound AudioService, while a bound AudioCacheService keeps records of downloaded
 * copies. The playlist is either built directly from resource arrays in onCreate or, when
 * expandable, loaded and expanded by the PlaylistManager service, whose results come back as local
 * broadcasts that replace the playlist field and pass it to AudioService. onStart binds both
 * services and registers three receivers, and onStop undoes each of those steps, so the binding
 * flags and receiver fields must stay paired with those calls. Playback broadcasts update the
 * buttons, seek bar, time text and a blinking paused indicator, but only while the service plays
 * this activity's playlist.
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

import java.io.File;
import java.io.IOException;

public class Shoutcastradio_1628592295_d6cb19839b extends
        MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRunPending           = true;
    /**
     * One checker shared by every instance of the activity; isParentReachable asks it about
     * reachability under the "material" name.
     */
    private static MivorioActivity.ParentChecker ThemeChecker = new MivorioActivity.ParentChecker();

    // Dialogs
    private static final int ID_DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs; onCreateDialog builds each one once and onPrepareDialog refills
     * it on every showDialog call.
     */
    private static final int ID_DIALOG_GETTING_FILE_INFO = 3;

    // Context menu groups
    private static final int CG_SET_RINGTONE = 1;
    /**
     * In every context menu entry the group id selects the action and the item id carries the
     * playlist position, which onContextItemSelected reads back through getItemId.
     */
    private static final int CG_SET_NOTIFICATION = 2;
    private static final int CG_SET_ALARM = 3;
    private static final int CG_SHARE = 4;
    private static final int CG_GET_TRACK_INFO = 6;
    private static final int CG_PLAY_AFTER_CACHED = 11;
    private static final int CG_CACHE_AUDIO_FILE = 12;
    private static final int CG_CANCEL_CACHE = 13;
    private static final int CG_PLAY = 14;
    private static final int CG_RESUME = 15;
    private static final int CG_PAUSE = 16;
    private static final int CG_STOP = 17;
    private static final int CG_RESTART = 18;
    private static final int CG_DELETE_CACHED_AUDIO_FILE = 19;

    /**
     * Sent to the PlaylistManager as MAX_AGE_MILLISECS, so 86400000 ms is 24 hours; onCreate
     * passes 0 instead while track info is showing or pending.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * -1 means not chosen yet; onCreate replaces it with the default station index, whose name is
     * used as the share text fallback.
     */
    int stationId = -1;

    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1, and painted onto
     * the music controls background there.
     */
    private int toolbarColor;

    // Permissions
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The first three codes serve both as permission request codes and as selectors of the
     * RingtoneManager type; 50 is the request code for the system write settings screen.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * The request that is waiting on a permission or settings result; -1 means none, and every
     * outcome path resets it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the chosen item, which setRingtone
     * receives as its index argument; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null field means it is registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    private TrackInfoHolder cacheTask;

    /**
     * Cancelled and cleared in onStop so its onPostExecute does not refresh the list after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * The activity's playlist model; replaced by loaded or expanded playlists and by the service's
     * own instance when onServiceConnected finds the same list there.
     */
    private Playlist playlist;
    
    /**
     * Decides whether the refresh menu item is kept; restored from the saved state or set when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Chooses between the PlaylistManager load path and building the playlist directly from
     * resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show the refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressActionPending;

    /**
     * Set when the audio service connects and cleared only in onDestroy, so it can outlive an
     * unbind done in onStop.
     */
    private AudioService audioService;

    /**
     * The views below are looked up lazily; trackTitleView and seekBar are set to null in onStop,
     * and trackTitleView also in playTrack, so the next use finds them again.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Last text given to the title view, kept even when the view is missing so it survives through
     * the saved instance state.
     */
    private String statusText;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; consumed once by
     * onServiceConnected or refreshPlaylistAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the next service connection or adapter refresh plays track 0 and then clears the
     * flag.
     */
    private boolean resumeFromStart;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so a new message replaces the one still on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    
    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls before any view is
     * tinted.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Created while the activity is built on the main thread, so runnables posted to it, as in
     * showTrackInfo, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // null checks below cover the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Setting connected and clearing binding together keeps onStart and playTrack from
            // binding a second time.
            serviceConnected = true;
            serviceBinding = false;

            // Shows the service's current state first; updatePlaybackUi does nothing unless the
            // service already plays this playlist.
            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                // Keep the UI in sync with a service that is already paused
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }
            
            // Decides whose playlist instance wins: an empty service takes ours, and a service
            // already holding the same list gives us its instance.
            if (playlist != null && audioService != null) {
                Playlist lastPlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as no playlist, so ours is handed over
                // with auto play turned off.
                if (lastPlaylist == null || lastPlaylist.size() == 0) { 
                    // The service has no playlist so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's instance brings along its current index and playback
                    // state, and the adapter is switched to it so rows show that state.
                    boolean isOurList = playlist.isSamePlaylist(lastPlaylist);
                    if (isOurList) {
                        // The service kept our playlist so use its copy
                        playlist = lastPlaylist;
                        
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is set in onCreate before any binding starts, so it is not
                        // null-checked here.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(lastPlaylist);
                    }
                }

                // See if we need to auto-play something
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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connected flag is cleared; audioService keeps its last value until
            // onDestroy.
            serviceConnected = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches to the shared audio_cache.dat and then merges this activity's own cache
            // file, in that order.
            audioCacheService.switchCache("audio_cache.dat");

            audioCacheService.mergeCache("Shoutcastradio_1628592295_d6cb19839b_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each tick toggles the time text between visible and invisible, giving the blinking shown
     * while paused; stopBlinking stops the timer and forces the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each use makes successive ticks alternate, e.g. visible,
                // invisible, visible.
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
            // Returning null when the service plays another playlist keeps the seek bar from
            // moving that playback.
            return isPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * Polls the service position once a second while it plays; it reschedules itself only when
     * isPlaying is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText( TimeFormatter.format(progress) );
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next poll is posted on the seek bar when there is one, otherwise on
                        // the time view.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText( TimeFormatter.format(progress) );
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // setTimeText just above looks up currentTimeView when it is null; the
                        // post depends on that lookup having found the view.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * serviceBinding is set before bindService, so onStart and playTrack do not bind twice. Both
     * flags are cleared in onStop.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    
    /**
     * Feature switches for the context menu; onCreateContextMenu adds only enabled entries and
     * onContextItemSelected checks each switch again before acting.
     */
    private boolean ringtoneEnabled   = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled   = false;
    private boolean shareEnabled   = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false the item is removed.
     */
    private boolean showShareAction = true;

    private boolean blinkVisible = false;

    /**
     * Set true while a non-configuration instance is retained and back to false in every onPause.
     */
    private boolean retainingInstance;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    
    /**
     * Track info dialog contents; they are written to the saved state and read back in onCreate so
     * the dialog keeps its text across a rebuild.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * The running track info fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; a non-null value saved with the state marks a fetch in
     * progress after restore.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewHtml to skip repeat stream info fetches; volatile so a value stored from
     * another thread is seen on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds "Title (Artist, Album, Year)", skipping empty parts and dropping the parentheses when
     * all three are empty. For example, title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)". A remote item appends a space and its uri. With no title the uri alone is
     * used, and a non-empty result is wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        // Stays empty when item is null or has neither title nor uri, so the method returns ""
        // rather than a bare listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum  = album  != null && album.length() > 0;
                boolean hasYear   = year   != null && year.length() > 0;
                
                // Example: title "Song", album "B", year "2001" and no artist take the album
                // branch and give "Song (B, 2001)".
                if ( hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else
                    if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                
                // For a remote item the uri is appended after a space, e.g. "Song (A) " followed
                // by its uri.
                if ( item.isRemote() ) {
                    String newTitle = item.uri;
                    if ( title.length() > 0 )
                        newTitle = title + " " + newTitle;
                    title = newTitle;
                }
                
                text = title;
            } else {
                // Without a title the uri is used as it is, with nothing appended.
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                    text = item.uri;
            }
        }
        // Returning "" for an empty text lets callers test the length and fall back to the station
        // name, as CG_SHARE and the share menu do.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    
    /**
     * Remembers the request, then sets the sound at once if storage writing is granted; otherwise
     * the result arrives in onRequestPermissionsResult with type as its request code.
     */
    private void requestSetSound(int type, int ringtoneType) {
        permissionRequestCode = type;
        pendingRingtoneType = ringtoneType;

        // Setting a sound needs WRITE_EXTERNAL_STORAGE; ringtone, notification and alarm all use
        // this same permission.
        String requiredPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, requiredPermission)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale, the request is made only after the user taps OK
            // in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads permissionRequestCode at click time rather than the
                                    // type argument; both hold the same value unless another
                                    // request started in between.
                                    ActivityCompat.requestPermissions(Shoutcastradio_1628592295_d6cb19839b.this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining or any other button drops the pending request so a
                                    // later result cannot act on it.
                                    permissionRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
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
                                // Dismissing the dialog without a button also drops the pending
                                // request.
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, 
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        type);
            }
        } else {
            // Here ringtoneType is the playlist position and type picks the RingtoneManager type;
            // any other type value sets nothing but still clears the pending state.
            switch (type) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file no older than interval
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * reply.
     */
    private void startPlaylistLoad(long interval) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.action.LOAD", null, this,
                Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.class);
    
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628592295_d6cb19839b_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(intent);
    }

    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Only the stored scroll offset is reset; the dialog's views are refilled by onPrepareDialog.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives fetched info from a task listener, clears the fetch state at once, then posts the
     * dialog work to the main thread handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(ID_DIALOG_GETTING_FILE_INFO);

                    String shoutcastInfo;
                    // Null info and the instance returned by StreamInfo.empty() both mean no
                    // stream data, leaving only the item title; the check compares by reference.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + eol + eol + info.getSongTitle() : item.title;
                        
                        // A non-zero status shows the online string; the block lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = 
                                getString(info.status != 0 ? 
                                          R.string.metadata_status_online : 
                                          R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Album, artist and year are cleared so onPrepareDialog hides those rows for a
                    // stream.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds the dialog only the first time, and onPrepareDialog fills
                    // it with the fields set above on every show.
                    showDialog(ID_DIALOG_TRACK_INFO);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Reconciles cache records with files on disk and with playback state off the main thread,
     * returning whether any record changed; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Shoutcastradio_1628592295_d6cb19839b activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changedAny = false;
            
            // Without a playlist or a bound cache service nothing is checked and the task reports
            // no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // A cached flag is kept only while on Wi-Fi and while its file exists; QUEUED
                // downloads restart only with a connection.
                boolean wifiOk = NetworkState.isWifi();
                boolean liveRadioOk = NetworkState.isConnected();

                // Without a playback service only the cached and downloaded reconciliation runs,
                // with no playing state to record.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        boolean changed = false;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record flagged cached loses the flag when its file is gone or
                            // Wi-Fi is off.
                            if (cacheItem.cached) {
                                boolean okIsCached = wifiOk && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (! okIsCached) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else 
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean okIsCached = wifiOk && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (okIsCached)
                                    activity.audioCacheService.setCached(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }

                        if (changed)
                            changedAny = true;
                    }
                } else {
                    // When the service plays this playlist its current item is compared against
                    // each row; otherwise the empty item is used, which stands for no current row.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean okIsCached = wifiOk && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (! okIsCached) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changedAny = true;
                                }
                            } else 
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean okIsCached = wifiOk && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (okIsCached)
                                    activity.audioCacheService.setCached(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                changedAny = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are queued again only when connected, downloadable and
                            // not a live stream.
                            if (liveRadioOk && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                       (!playlistIsPlaying || !isCurrent)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changedAny = true;
                            }
                        }

                        // The current row gets STREAMING, PLAYING or PAUSED from the service; in
                        // any other service state the loop continues without marking a change.
                        if (playlistIsPlaying && isCurrent) {
                            // This is the currently playing item so make sure
                            // the cache service knows its state
                            if (activity.audioService.isPlaying()) {
                                boolean streaming = activity.audioService.isStreaming();
                                activity.audioCacheService.setState(uri,
                                        streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changedAny = true;
                        }
                    }
                }
            }

            return changedAny;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, which onStop causes, does not refresh the list; otherwise the
            // adapter is redrawn only when a record changed.
            if (! isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Sets the mode on our playlist and on the service's, which may be the same object, then
     * stores its name under PLAYLIST_MODE, where currentShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist lastPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (lastPlaylist != null)
            lastPlaylist.shuffleMode = mode;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously, so the new mode is stored before any
                // toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Updates the service, our playlist and the REPEAT_MODE preference, which
     * PlaylistManagerReceiver applies to every loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, 
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener ) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when asked and the service plays
     * this playlist, e.g. show true while another playlist plays still shows play.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPlaylistUi = show && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPlaylistUi ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlaylistUi ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null && ! html.equals(lastBadHtml);
        return newHtml;
    }
    
    /**
     * Explains the need, and on OK opens the system write settings screen for this package with
     * request code 50; onActivityResult continues with requestSetSound if access was granted.
     */
    private void requestWriteSettings(int type, int ringtoneType) {
        permissionRequestCode = type;
        pendingRingtoneType = ringtoneType;
        
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri tells the settings screen which app's access to show.
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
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
     * Null or empty messages are ignored; otherwise the one shared Toast gets new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0 ) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the text color of the toolbar theme; if that theme attribute is missing,
     * themeColor keeps its previous value.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                newColor = ThemeUtils.getTextColor(toolbarContext);
                themeColor = newColor;
            }
        } else {
            themeColor = newColor;
        }

        // Use bright color by default
        int accentColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(toolbarContext, themeColor);
        }
        this.accentColor = accentColor;

        // SRC_IN keeps each icon's shape and paints it entirely in the theme color.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(themeColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setTextColor(themeColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream and, for ringtones only, telephony; each failed check shows its own toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // On WiFi only devices there's no telephone
                        boolean hasTelephone = hasTelephony();
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type needs it.
                        if (hasTelephone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService does the work from the item, the playlist's audio
                            // folder and the type; its results come back as the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText( text );
    }
    
    /**
     * Marks the index current, takes the item from the adapter, and with a service present hands
     * it the playlist and starts the play action for that index.
     */
    private void playTrack(int index) {
        // Update our playlist model
        if (playlist != null)
            playlist.setCurrentIndex(index);
        
        // recyclerView is set in onCreate and not null-checked here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), 
                    null, 
                    this,
                    audioService.getClass());
    
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi reload the now-playing text,
            // since it only sets the title when that view is null.
            trackTitleView = null;
            // Without a connection it binds with the same intent, and onServiceConnected refreshes
            // the UI once the bind completes.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    
    private void setTrackTitle(String label) {
        // Stored first, so the saved state keeps the label even when the view is not found.
        statusText = label;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(label);
    }
    
    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int resource;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resource = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resource = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resource = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        
        return getString(resource);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies PlaylistManager replies: a loaded or expanded playlist replaces ours and is synced
     * to the service, a missing file starts an expand, and expand errors end the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or has the same one; false with no
                // service, so startPlaying implies audioService is not null.
                boolean playlistIsPlaying = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                boolean startPlaying = playlistIsPlaying;

                // Loaded and expanded lists start with the saved repeat mode, else OFF, and the
                // current shuffle mode, whatever the saved file held.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                // Reads the playlist the manager last published; null means nothing to apply and
                // the broadcast is ignored.
                Playlist userPlaylist = Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.getLastPlaylist();
                if (userPlaylist != null) {
                    playlist = userPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service receives the new instance with its current track carried over
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistAdapter();

                    // Saves the loaded playlist back through the manager's SAVE action, which also
                    // publishes it as the manager's last playlist.
                    savePlaylistToFile();

                    // Tell the service to start using our playlist immediately
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updatePlaybackUi();
                    // A paused service restarts the blinking that onStop turned off.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but with no save here, since the expand request already
                // asks the manager to save afterwards.
                boolean playlistIsPlaying = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                boolean startPlaying = playlistIsPlaying;

                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist userPlaylist = Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.getLastPlaylist();
                if (userPlaylist != null) {
                    playlist = userPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistAdapter();
                    
                    // Tell the service to start using our playlist immediately
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // The progress ends whether or not an expanded playlist was found.
                stopProgressAction();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status name is unknown; only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopProgressAction();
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
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            
            // Broadcasts about another playlist are ignored, so this screen shows only its own
            // playback.
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );
                switch (state) {
                // Preparing shows the pause button, stops blinking and resets the progress to 0:00
                // before playback starts.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is cleared on stop unless it already shows the no_track text.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and starts blinking the time text.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Rows are redrawn on every state change so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) { 
                    // A missing extra reads as 0 and shows 0:00.
                    int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; with the service stopped and another title showing,
                // the text is blanked, e.g. "Song" while stopped shows an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    boolean stopped = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                
                setTrackTitle(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it as it is.
                String msg = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean pendingTrackInfo = false;

        setToolbarTitle(R.string.Shoutcastradio_1628592295_d6cb19839b_activity_title);

        // The controls stub is filled with the radio controls layout before the buttons are looked
        // up, since the buttons live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        // recyclerView is used without null checks elsewhere, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
                stationId = StationNames.getDefaultIndex(this);

        // Keys must match onSaveInstanceState; a restored dialog or fetch sets pendingTrackInfo,
        // which makes the load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                pendingTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rebuild after rotation does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;

        // If the manager is not already loading, an expandable playlist is loaded through it,
        // otherwise one is built straight from the four resource arrays.
        if (!Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1628592295_d6cb19839b_track_types,
                        R.array.Shoutcastradio_1628592295_d6cb19839b_track_files);
    
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no dialog passes 86400000; with track info showing
                // or pending it passes 0.
                startPlaylistLoad(!showingTrackInfo && !pendingTrackInfo ? PLAYLIST_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same name as startPlaylistExpand.
                builder.name = "Shoutcastradio_1628592295_d6cb19839b/radio_playlist_41";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1628592295_d6cb19839b_track_files,
                        R.array.Shoutcastradio_1628592295_d6cb19839b_track_titles,
                        R.array.Shoutcastradio_1628592295_d6cb19839b_track_descriptions,
                        R.array.Shoutcastradio_1628592295_d6cb19839b_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While a load runs, a fresh start only recomputes the flags; the running load's
            // broadcast supplies the playlist.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Shoutcastradio_1628592295_d6cb19839b_track_types,
                            R.array.Shoutcastradio_1628592295_d6cb19839b_track_files);
                
                refreshNeeded = playlistExpandable;
            }
            
            // An expand still in progress shows the refresh progress, or records it until the menu
            // exists.
            if (Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.isExpanding(this)) {
                // The playlist is still being expanded
                startProgressAction();
            }
        }

        // Volume control should be MUSIC 
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE); 
        Display display = wm.getDefaultDisplay();
        if (display != null)
           displayRotation = display.getRotation();

        // Tints the controls from the toolbar theme now; onToolbarSwatchReady may tint them again
        // later.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {

        // -1 means no swatch color, so the controls keep their background; the accent is passed
        // on, where -1 means derive from the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(accentColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key names here must match those read in onCreate, including LastBad7Html.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate's getInt falls back to 0.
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are rechecked: an EXPANDED status expands again and a SAVED
        // status reloads with the normal maximum age; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // Stores the list scroll and player state in the activity's own preferences before the
        // activity may stop.
        saveListState();

        retainingInstance = false;
    }
    
    @Override
    protected void onUserLeaveHint () {
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service unless a connection exists or a bind is under way;
        // onServiceConnected clears serviceBinding.
        if ( !serviceConnected && !serviceBinding ) {
            serviceBinding = true;
            
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // The receivers use the local broadcast manager, so they hear only broadcasts sent inside
        // this app through it.
        if (audioServiceReceiver == null) {
            IntentFilter iff = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            iff.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iff.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            iff.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            iff.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, iff);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter iff = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            iff.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, iff);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iff = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iff.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iff.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iff.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            
            iff.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, iff);
        }

        // Looks the seek bar up again, since onStop cleared it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Does nothing until the service plays this playlist, and it returns early while
        // audioService is still null.
        updatePlaybackUi();
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless a save or expand is already running
        if (playlistExpandable && !Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
    
        // Also unbinds a bind that has not connected yet, and both flags are cleared so onStart
        // can bind again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false; 
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // audioCacheService is dropped here, unlike audioService; the cache menu actions fall
            // back to service intents while it is null.
            audioCacheService = null;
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

        // Ends the polling loop queued on the time view.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();

        // Cleared views are looked up again on next use, after onStart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any pending request.
        stopProgressAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch so its result does not arrive after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        if (blinkTimer != null)
            blinkTimer.stop();

        // The service reference is kept through onStop and dropped only here.
        audioService = null;
    
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        
        Object savedState = super.onRetainCustomNonConfigurationInstance();

        return savedState;
    }

    private static String getEventName() {
        // Always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628592295_d6cb19839b_activity_title);
    }
    
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only the write settings request is handled: if access is now granted and a request is
        // pending, the flow continues with the storage permission step; otherwise the request is
        // dropped.
        switch (requestCode) {
        case PERMISSION_REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSetSound(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the type given to requestSetSound; a granted permission sets the sound
        // for the stored position, and a denial shows nothing.
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared in every case, including unrelated codes handled by
        // super.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each display; the track info case fills five rows and hides any row whose
        // text is empty, heading and divider included.
        switch (id) {
        case ID_DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title shows the track_has_no_title string instead.
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                            trackInfoTitle : getString(R.string.track_has_no_title) );

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView    = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView    = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView    = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView    = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView    = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the new text is laid
                        // out; it happens only when there is a description.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
            }
            break;

        case ID_DIALOG_GETTING_FILE_INFO:
            // Opening the progress dialog starts the fetch for pendingItem, so the item must be
            // set before showDialog.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams fetch stream info only when the uri differs from lastBadHtml;
                // otherwise the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    boolean newHtml = isNewHtml(item.uri);
                    if (newHtml) {
                        pendingItem = item;
                        // ShowTrackInfoListener delivers the result to showTrackInfo, which posts
                        // the dialog work to the main thread.
                        StreamInfoTask streamTask = new StreamInfoTask(new ShowTrackInfoListener(this, item));

                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                pendingItem = item;
                
                TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);

                    trackInfoTask = assetTask;
                    try {
                        // The asset path joins the playlist folder, or the default folder, with
                        // the uri, e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3"; an
                        // empty folder leaves the uri alone.
                        String filename = item.uri;
                        String assetFolder     = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        if (assetFolder != null && !"".equals(assetFolder))
                                filename = assetFolder + "/" + filename;
                        AssetFileDescriptor afd = getAssets().openFd(filename);

                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(ID_DIALOG_GETTING_FILE_INFO);
                                    Toast.makeText(
                                            Shoutcastradio_1628592295_d6cb19839b.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // Items that are neither live streams nor assets are read from their uri by
                    // the remote task.
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(ID_DIALOG_GETTING_FILE_INFO);
                    }
                });
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
        // The track info dialog keeps a reference to its inflated view; OK and cancel both clear
        // showingTrackInfo so the dialog is not restored after a rebuild.
        case ID_DIALOG_TRACK_INFO:
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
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

        case ID_DIALOG_GETTING_FILE_INFO:
            ProgressDialog progress;
            dialog = progress = new ProgressDialog(this);
            progress.setMessage( getString(R.string.getting_track_info) );
            progress.setIndeterminate(true);
            // Cancel stops the fetch and removes the dialog so the next showDialog builds it new;
            // with no task it is only dismissed.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        
                        removeDialog(ID_DIALOG_GETTING_FILE_INFO);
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

    /**
     * A preferences file shared by name that holds PLAYLIST_MODE and REPEAT_MODE; it is separate
     * from getPreferences, which holds the list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; without one, our playlist's mode, then the service's, then
     * SEQUENTIAL, e.g. nothing stored, no playlist and a service in SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null)
            mode = Playlist.ShuffleMode.valueOf(saved);
        
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }

    private boolean isPlaylistPlaying() {
        // False whenever the service or the playlist is missing.
        boolean match = audioService != null && playlist != null ? 
                           playlist.isSamePlaylist(audioService.getPlaylist()) : false;
        return match;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android M no special grant is needed, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        // On WiFi only devices there's no telephone
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or with a null or empty name; otherwise the name is
        // resolved by getCachePath and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }
    
    @Override
    protected boolean isDetailActivity() { return false; }
    
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() { return ThemeChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is needed; a progress request recorded
        // earlier is applied now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActionPending)
                startProgressAction();
        } else {
            // With no refresh item the progress helpers skip the menu and only track the pending
            // flag.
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
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.share:
            // Share text order: the service's now-playing text, unless it is no_track, plus the
            // uri of a remote item; otherwise the current playlist item; otherwise the station
            // name.
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String now = audioService.getNowPlayingText();
                if (now != null && now.length() > 0 && !now.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, now);

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText( playlist.getCurrentItem() );
                }
            }
            
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
        
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);

            handled = true;
            break;

        // The repeat items count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // The stop action is sent to the service class that is running; the item is reported
        // handled even without a service.
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null, 
                        this,
                        audioService.getClass());
        
                startService(intent);
            }
            handled = true;
            break;

        // handled stays false for the shuffle items, so super.onOptionsItemSelected also receives
        // them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(
                    this, 
                    R.string.no_current_track, 
                    Toast.LENGTH_LONG).show();
            break;

        // Saves the scroll position, then rebuilds the playlist through the manager with the
        // progress shown.
        case R.id.refresh:
            saveListState();
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628592295_d6cb19839b");
            
            handled = true;
            break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the service our playlist and starts the current index, or 0 without a
        // playlist, with player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628592295_d6cb19839b");
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // While the service plays this playlist it moves to the previous track; otherwise only
            // our own current index moves and the rows are redrawn.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, judging by the stored mode first.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF.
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
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startProgressAction() {
        boolean wait = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            wait = false;
        }
        progressActionPending = wait;
    }

    private void stopProgressAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActionPending = false;
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // Does nothing until the time view is known; when it stops the timer it leaves the text
        // visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service plays this playlist; it refreshes the title, the time and
     * the buttons from the service.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view reference is null, as after onStop or
                // playTrack, so broadcast titles are not overwritten.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                String timeText = pos != -1 ? 
                                  TimeFormatter.format(pos) :
                                  "0:00";
                setTimeText( timeText );
    
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single polling loop queued even when this runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying =  audioService != null && audioService.isPlaying();
            updatePlayPauseButtons( isPlaying );
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and 0 when none is fully visible, with the
            // playback state name and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // And add the player state
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved row, or row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Publishes a fresh playlist shell through setLastPlaylist, then asks the manager to expand
     * the resource arrays and save the result; PLAYLIST_EXPANDED or ERROR follows.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.class);

        // Build the playlist now so we can cache it in the manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628592295_d6cb19839b/radio_playlist_41";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // No tracks are added here, unlike onCreate; the resource arrays travel in the intent
        // instead.
        Playlist builtPlaylist = builder.build();
        Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.setLastPlaylist(builtPlaylist);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1628592295_d6cb19839b_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1628592295_d6cb19839b_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1628592295_d6cb19839b_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1628592295_d6cb19839b_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628592295_d6cb19839b_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress stays until stopProgressAction runs on the expand result or in onStop.
        startProgressAction();
    }
    
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628592295_d6cb19839b.PlaylistManager.action.SAVE", null, this,
                Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628592295_d6cb19839b_playlist.json");
        // The manager receives the playlist through setLastPlaylist, not in the intent, so it is
        // published before the service starts.
        Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, carrying over the current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has a playlist that differs from ours and is not the same list as
            // the new one, nothing is handed over.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept when it points at the service's current item;
                    // otherwise that item is looked up in the new list by identity, then by uri,
                    // e.g. index 3 disagrees and the item is found at 5, giving 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, so rows show the same
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        
        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1628592295_d6cb19839b) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isOurList = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Reads as isStopped() || (isPaused() && !isOurList), so a paused service on this
                // same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isOurList)
                    playTrack(autoPlayTrack);
                // Both requests are cleared whether or not playback started, so they fire at most
                // once.
                autoPlayTrack = -1;
                resumeFromStart = false;
            } else if (resumeFromStart) {
                boolean isOurList = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (audioService.isStopped() || audioService.isPaused() && !isOurList)
                    playTrack(0);
                resumeFromStart = false;
            }
        }
    }
    
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628592295_d6cb19839b");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds nothing for an invalid position; the track info entry is added only when the item
        // exists.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CG_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneEnabled && hasTelephony())
            menu.add(CG_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(CG_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(CG_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(CG_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        // An item id of -1 carries no playlist position, so super handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case CG_SET_RINGTONE:
            if (ringtoneEnabled) {
                // Write settings access is obtained first, then the storage permission, through
                // the requestSetSound chain.
                if (canWriteSettings())
                    requestSetSound(PERMISSION_REQUEST_RINGTONE, itemId);
                else
                    requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
            }
            break;
        case CG_SET_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings())
                    requestSetSound(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                else
                    requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
            }
            break;
        case CG_SET_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings())
                    requestSetSound(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                else
                    requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, itemId);
            }
            break;

        case CG_SHARE:
            if (shareEnabled) {
                Intent intent = null;
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // An item that yields no text falls back to the station name.
                        String text = getListeningToText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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

                if (intent != null)
                    Shoutcastradio_1628592295_d6cb19839b.this.startActivity(intent);
            }
            break;

        case CG_GET_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // pendingItem must be set before showDialog, since onPrepareDialog starts the
                    // fetch from it.
                    pendingItem = audioItem;
                    showDialog(ID_DIALOG_GETTING_FILE_INFO);
                }
            }
            break;
            
        case CG_PLAY:
        case CG_RESUME:
            playTrack(itemId);
            
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628592295_d6cb19839b");

            break;

        case CG_PAUSE:
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the row is the current track of the playlist the
                // service plays.
                if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, 
                            this, 
                            audioService.getClass());
        
                    startService(intent);
                }
            }
            break;

        case CG_STOP:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, 
                            this, 
                            audioService.getClass());
        
                    startService(intent);
                }
            }
            break;

        case CG_RESTART:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // The current row of the playing playlist is stopped and its cached progress
                // reset; any other row only has its cached progress reset when the cache service
                // is bound.
                if (playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
            
        case CG_CACHE_AUDIO_FILE:
        case CG_PLAY_AFTER_CACHED:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Only downloadable items that are not live streams can be cached.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    Intent svcIntent = null;
                    boolean actPlayback = false;
                    
                    if (item.getGroupId() == CG_PLAY_AFTER_CACHED) {
                        // Separate RequestCodes.next() values keep the play and reload
                        // PendingIntents from replacing each other, since PendingIntents with
                        // equal intents and codes are shared.
                        int requestCode = RequestCodes.next();

                        // This is the same object as playlist, not a copy.
                        Playlist playlistCopy = playlist;
                        String itemTitle = audioItem.title;
                        
                        Intent actIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null,
                                Shoutcastradio_1628592295_d6cb19839b.this, AudioService.class);
                        actIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                        actIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                        if (playlistCopy != null)
                            actIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlistCopy.id);
                        actIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.getKeyPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            actIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", itemTitle);

                        // The nested PendingIntent lets the playback request reload the saved
                        // playlist file.
                        Intent reloadService = Shoutcastradio_1628592295_d6cb19839b_PlaylistManager.createLoadIntent(
                                Shoutcastradio_1628592295_d6cb19839b.this,
                                "Shoutcastradio_1628592295_d6cb19839b_playlist.json");

                        actIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(
                                        Shoutcastradio_1628592295_d6cb19839b.this,
                                        RequestCodes.next(),
                                        reloadService, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                Shoutcastradio_1628592295_d6cb19839b.this,
                                requestCode, 
                                actIntent,
                                0);

                        // With the cache service bound the download is requested directly;
                        // otherwise an intent to AudioCacheService with the same uri and autoplay
                        // data starts it.
                        if (autoPlayIntent != null) {
                            actPlayback = true;
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                svcIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            }
                        } else {
                            Toast.makeText(
                                    Shoutcastradio_1628592295_d6cb19839b.this, 
                                    R.string.error_unable_to_start_audio_service, 
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Plain caching only queues the download, and the fallback intent asks for
                        // no autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            svcIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            
                            svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                        }
                    }

                    if (svcIntent != null)
                        startService(svcIntent);
                    if (actPlayback) {
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628592295_d6cb19839b");
                    }
                }
            }
            break;
          
        case CG_CANCEL_CACHE:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case CG_DELETE_CACHED_AUDIO_FILE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Deletion works either way: through the bound service or through a DELETE
                    // intent to AudioCacheService.
                    if (audioCacheService == null) {
                        Intent svcIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                        startService(svcIntent);
                    } else {
                        audioCacheService.delete(audioItem.uri);
                    }
                }
            }
            break;
        
        default:
            handled = super.onContextItemSelected(item);
            break;
        }
        
        return handled;
    }
}
