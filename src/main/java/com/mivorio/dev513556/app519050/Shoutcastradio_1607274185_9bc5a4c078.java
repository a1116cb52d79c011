/*
 * Runs one radio station's playlist screen. The playlist is either built at once from resource
 * arrays or, when those arrays call for expanding, loaded, expanded and saved by the playlist
 * manager service, which answers through local broadcasts. The screen lists the tracks in a
 * RecyclerView and drives AudioService and AudioCacheService through bound connections and start
 * intents. onStart binds both services and registers three local receivers; onStop undoes each of
 * these. The audio connection reconciles this screen's playlist with the service's and runs any
 * pending auto-play. Context menu actions cover ringtone setting behind a write-settings then
 * storage permission chain, sharing, downloads and a track info dialog filled by background tasks
 * through nested callbacks and a Handler.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter. Playback commands go to AudioService as start
 * intents carrying player type 3, while several reads go straight to the bound service object.
 */
public class Shoutcastradio_1607274185_9bc5a4c078 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in each onPause.
     */
    private boolean configChanging;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * The pair of pending fields records a ringtone request that is waiting on a permission
     * screen. -1 means nothing is waiting. The request code doubles as the sound kind: 1 is
     * ringtone, 2 is notification and 3 is alarm. It is also used as the code of the runtime
     * permission request, so onRequestPermissionsResult can tell the kinds apart.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static boolean firstRun = true;

    @Override
    protected void onToolbarSwatchReady(int swatch, int text) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) musicControls.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarColors(text);
    }

    /**
     * The last toolbar swatch received, used as the background of the music controls bar.
     */
    private int toolbarSwatch;

    /**
     * When the cache service connects, it is first told to switch to the shared cache file and
     * then to merge this station's own cache file. After both calls a CacheSyncTask starts, so its
     * pass reads the cache after the switch and the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // onStart has already set this flag from the return value of bindService. Setting it
            // here keeps it true once the binding is live.
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1607274185_9bc5a4c078_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1607274185_9bc5a4c078.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. The audioCacheService reference stays until onStop
            // sets it to null.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Runs one reconciliation pass over the playlist's cache entries off the main thread. It
     * returns true when any entry was changed, so that onPostExecute redraws the list. The
     * activity field must be assigned before execute, because doInBackground reads the playlist,
     * the cache service and the audio service through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Shoutcastradio_1607274185_9bc5a4c078 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needsListRefresh = false;
            // The playlist and the cache service are copied to locals once, so the whole pass
            // works on the same objects even if the activity fields are replaced while the task
            // runs.
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cache = activity.audioCacheService;
            if (currentPlaylist != null && cache != null) {
                // Connectivity is read once per pass and used only to decide whether QUEUED
                // entries are handed back to the download queue.
                boolean isConnected = NetworkState.isConnected();
                final AudioService service = activity.audioService;
                if (service != null) {
                    // When the service holds a different playlist, AudioItem.empty() is used as
                    // the current item, and the isSamePlaylist guards below keep every playback
                    // state write off this list.
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    // The loop also ends on cancellation. onStop cancels the task, so a stopped
                    // screen does not go on rewriting cache state.
                    for (int i = 0, n = currentPlaylist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (cache.isCached(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // A pinned entry stays pinned only while its cached file is on
                                // disk. A DOWNLOADED entry is pinned under the same condition and
                                // otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    boolean wifiCacheValid = activity.hasCachedFile(cache, cacheItem.fileName);
                                    if (!wifiCacheValid) {
                                        cache.setCached(url, false);
                                        needsListRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean wifiCacheValid = activity.hasCachedFile(cache, cacheItem.fileName);
                                    if (wifiCacheValid) {
                                        cache.setCached(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    needsListRefresh = true;
                                }

                                // The state comes from the CacheItem fetched before the setCached
                                // or setState calls above. Whether it reflects those calls depends
                                // on how the cache service returns its items.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is queued for download again only while the
                                // device is connected and the item is downloadable and not a live
                                // stream. Offline, the entry keeps its QUEUED state for a later
                                // pass.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean activeItem = isSamePlaylist && isCurrentItem;
                                    if (!activeItem) {
                                        cache.setState(url, CacheItem.CacheState.STOPPED);
                                        needsListRefresh = true;
                                    }
                                }
                            }

                            // The live state of the current item is written last, so it overrides
                            // the STOPPED reset above. While playing, the entry gets STREAMING or
                            // PLAYING depending on isStreaming. While paused it gets PAUSED. In
                            // any other service state the entry is left as it is.
                            if (isSamePlaylist && isCurrentItem) {
                                if (service.isPlaying()) {
                                    cache.setState(url, service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needsListRefresh = true;
                                } else if (service.isPaused()) {
                                    cache.setState(url, CacheItem.CacheState.PAUSED);
                                    needsListRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, n = currentPlaylist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            if (cache.isCached(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean wifiCacheValid = activity.hasCachedFile(cache, cacheItem.fileName);
                                    if (!wifiCacheValid) {
                                        cache.setCached(url, false);
                                        needsListRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean wifiCacheValid = activity.hasCachedFile(cache, cacheItem.fileName);
                                    if (wifiCacheValid) {
                                        cache.setCached(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    needsListRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService knownValue = activity.audioCacheService;
            }
            return needsListRefresh;
        }

        @Override
        protected void onPostExecute(Boolean needsListRefresh) {
            if (!isCancelled() && needsListRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick of the blinker flips the elapsed-time view between visible and invisible, which
     * marks a paused track. titleBlinkOn starts false, so the first tick hides the time and the
     * second shows it again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeView != null) {
                if (titleBlinkOn) // On
                {
                    timeView.setVisibility(View.VISIBLE);
                } else // Off
                {
                    timeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service and refreshes the controls, and resumes blinking if this playlist is
        // paused. The playlists are then reconciled: a service with no tracks is given this
        // playlist; a service holding the same playlist has its instance adopted here and in the
        // adapter, so the indices and playback state shown are the service's own. A different
        // non-empty service playlist is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (null != audioService && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null == servicePlaylist || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs only once both the playlist and the service are present. The
                // track requested through the AutoPlayTrack extra takes priority over
                // pendingAutoPlay, which plays track 0. Both are reset afterwards, so a later
                // reconnect does not replay.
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
        public void onServiceDisconnected(ComponentName className) {
            // The audioService reference is kept after a disconnect. onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * The track info fields hold the text of dialog 2. They are written by setTrackInfo or
     * TrackInfoLoadCallback and saved in onSaveInstanceState, so an open dialog can be filled
     * again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is shown. It is saved with the
     * instance state, and a restored non-null value makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Written by StreamInfoListener.onError and compared with an item URI in differsFromLastBad.
     * It is volatile so that a write made from the listener is visible to the main thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * True when the resource arrays mark this playlist as expandable. In that case the playlist
     * arrives from the manager service by broadcast instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    private TrackInfoHolder pendingLoader;
    protected LinearLayoutManager layoutManager;
    private boolean pendingAutoPlay;
    /**
     * needRefreshAction decides whether the refresh menu item stays in the menu. refreshSpinning
     * records that the spinner should run once that item exists, and it is saved across
     * recreation.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * The display rotation recorded in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;

    private boolean canWriteSettings() {
        // Below Android 6.0 there is no runtime grant for writing system settings, so only newer
        // versions ask Settings.System.canWrite.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Builds the share text through R.string.listening_to. For example, title "Song", artist "A",
     * year "1999" and a URL give "Song (A, 1999) <url>". An empty title uses only the URL. The
     * result stays empty when both are empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album and year is
                // set, and its parts are joined with ", ". For example, album "Alb" alone gives
                // "Song (Alb)", and artist "A" with year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is appended only when the item reports a shareable URI, so a plain title
                // with no extras and no shareable URI becomes "Song" on its own.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result comes back as "" instead of a formatted sentence, so callers can test
        // its length and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private static String getEventName() {
        // Gives "radio_event": the type name in lower case followed by "_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service before sending the play intent, so the
                // service plays this list even if it held another. The track index is the
                // playlist's current index, or 0 when there is no playlist.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607274185_9bc5a4c078");
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous goes through a service intent and
                // the audio changes. Otherwise only the local playlist's cursor moves and the list
                // is redrawn, and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same split as previous: a service intent when this playlist is
                // playing, otherwise a manual advance of the local cursor and a redraw.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // switches to SEQUENTIAL. setPlaylistMode saves the choice and shows the toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // a null mode counts as OFF, so the first tap in that case selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored before any
        // playback starts.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607274185_9bc5a4c078");
    }

    private void setRingtoneWithPermission(int kind, final int index) {
        // The kind and index are recorded first, so both the rationale dialog and
        // onRequestPermissionsResult can finish the request later. If the storage permission is
        // already granted, the sound is set at once and the pending pair is cleared again.
        pendingRequestCode = kind;
        pendingTrackIndex = index;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                // When a rationale is due, the request goes out only after the user confirms. The
                // request code is read back from pendingRequestCode at that moment, and cancelling
                // the dialog clears the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Shoutcastradio_1607274185_9bc5a4c078.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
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
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            }
        } else {
            switch (kind) {
                case 1: {
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsThenSet(int kind, int index) {
        // Records the pending request and asks the user to open the system write-settings screen
        // for this package. On return, onActivityResult with code 50 continues to the storage
        // permission step through setRingtoneWithPermission.
        pendingRequestCode = kind;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                // Result is handled in onActivityResult
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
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

    /**
     * The same listener serves both buttons, so its which argument tells OK from Cancel. The
     * separate cancel listener covers Back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (null != playlist && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            // The notification, alarm and share entries follow flags that are initialised here as
            // false, false and true.
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index of the track the menu was opened for
        int index = item.getItemId();
        // An item id of -1 does not stand for a track, so it is passed to the base class.
        if (index == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info only stores the item and shows progress dialog 3. onPrepareDialog for id 3
        // then starts the matching background task.
        if (groupId == 6) {
            if (null != playlist) {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    // The ringtone kinds share one chain: the write-settings check comes first,
                    // then the storage permission, and only then setRingtoneForItem. Each check
                    // may stop and resume through a result callback.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            }
            case 4: {
                // Sharing uses describeItem. When that gives an empty string, the station name
                // from StationNames for trackIndex is used. A missing item or playlist shows an
                // error toast instead of a share sheet.
                if (shareEnabled) {
                    Intent i = null;
                    int msg = 0;
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            String text = describeItem(audioItem);
                            if (0 == text.length()) {
                                String name = StationNames.getName(this, trackIndex);
                                text = getString(R.string.listening_to, name);
                            }
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                    }
                    if (null != i) {
                        startActivity(i);
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Group 11 downloads a track and plays it once ready. The play intent carries the
            // index, player type 3, the playlist id, the manager prefix and the title if there is
            // one. It also carries a PendingIntent that reloads this station's playlist file, so
            // the play request can restore the list when the cache service fires it later.
            case 11: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent playIntent = null;
                        int nextCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String itemTitle = audioItem.title;

                        // Played by the cache service once the download is ready
                        Intent initialPlayIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        initialPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                        initialPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            initialPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        }
                        initialPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            initialPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", itemTitle);
                        }

                        Intent loadPlaylistIntent = Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1607274185_9bc5a4c078_playlist.json");
                        // Each PendingIntent gets a new request code from RequestCodes.next().
                        // Android does not compare extras when matching PendingIntents, so a
                        // shared code would return an earlier intent and its old extras.
                        PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        initialPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);
                        playIntent = PendingIntent.getService(this, nextCode, initialPlayIntent, 0);

                        if (playIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD start intent with AUTOPLAY true and the
                            // pending play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent requestIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                requestIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                requestIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                requestIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playIntent);
                                startService(requestIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607274185_9bc5a4c078");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Group 12 only queues the download. The unbound path sends AUTOPLAY false and no
                // play intent.
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent pendingIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            pendingIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            pendingIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(pendingIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download is done only through a bound cache service. When it is not
                // bound, this does nothing.
                if (null != playlist && null != audioCacheService) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607274185_9bc5a4c078");
                break;
            }
            case 16: {
                // Pause and stop from the menu act only when the service holds this playlist and
                // the chosen row is its current index. Rows that are not playing are ignored.
                if (null != audioService && null != playlist) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (null != audioService && null != playlist) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 18: {
                // Resetting progress stops playback first when the row is the playing track, then
                // sets its cache progress to 0. For other rows only the progress is reset, and
                // that needs a bound cache service. The list is redrawn whenever a reset happened.
                if (null != audioService && null != playlist) {
                    boolean cached = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        cached = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        cached = true;
                    }
                    if (cached) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // Deleting goes through a DELETE start intent when the cache service is
                        // not bound, and through a direct call when it is.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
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

    private void setRingtoneForItem(int which, int type) {
        // Checks run in this order: external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream, and for a ringtone the device has a phone radio.
        // The first failed check shows a toast. Otherwise SetRingtoneService receives the item,
        // the playlist folder and the RingtoneManager type.
        if (isPlaybackAvailable()) {
            if (null != playlist) {
                AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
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
        } else {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isPlaybackAvailable() {
        // Despite the name, this reports whether external storage is mounted, which the ringtone
        // path needs.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load this station's saved playlist file. The file is
        // rejected if it is older than maxAgeMillis. The manager answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second one starts an
        // expansion.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607274185_9bc5a4c078_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing enabled, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        switch (id) {
            case R.id.refresh: {
                // Refresh saves the scroll position and rebuilds the playlist through the manager.
                // PLAYLIST_EXPANDED then replaces the list and stops the spinner.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607274185_9bc5a4c078");
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the current item's shareable URI. Without a current
                // service track it falls back to describeItem on the local current item, and then
                // to the station name.
                if (null != audioService && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (null != item1 && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != AdapterView.INVALID_POSITION) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (0 == text.length()) {
                    String name = StationNames.getName(this, trackIndex);
                    text = getString(R.string.listening_to, name);
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle items return false, so the base class also receives the selection
                // after the mode has been applied.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists. Without one, the
                // base class receives the selection, even though setRepeatMode would still have
                // updated the service and the preferences.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The mode is applied to both the local playlist and the service's playlist, so the two
        // agree even when they are different objects. It is also saved under PLAYLIST_MODE, which
        // getShuffleMode reads first. The menu callers pass a null message, so no toast is shown
        // for them.
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        if (null != msg && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Repeat mode goes to the service through setRepeatMode, to the local playlist, and to the
        // REPEAT_MODE preference, which PlaylistManagerReceiver applies to each playlist it
        // receives.
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (null != msg && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names and throws for any other value.
        // Callers pass only those three constants.
        int name = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(name);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // Back from the write-settings screen, a granted permission continues to the storage
            // check with the saved kind and index. A refusal clears the pending pair. Every result
            // also reaches the base class.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order on stop: save an expandable playlist unless the manager is already saving or
     * expanding, then cancel the cache pass, unbind, unregister the receivers, stop the progress
     * updater and the blinker with the time left visible, and stop the spinner. serviceStarting is
     * reset so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If expanding automatic playlist, save it on exit
        if (playlistExpandable) {
            boolean recentlyExpandedOrSaved = Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.isSavingOrExpanding(this);
            if (!recentlyExpandedOrSaved) {
                savePlaylist();
            }
        }

        // Cancelled with interruption. The pass checks isCancelled between items and skips its
        // redraw.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The audio connection is unbound whenever bindService was called, even if the connection
        // callback has not arrived yet.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        if (null != timeView) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (null != titleBlinker) {
            titleBlinker.stop();
        }
        if (null != timeView) {
            timeView.setVisibility(View.VISIBLE);
        }

        // Clearing titleView makes the next refreshPlaybackUi rewrite the track title, since that
        // method sets the title only when titleView is null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track info task is cancelled and the pending item dropped, so that no callback
        // writes to this activity after it is destroyed.
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    private SharedPreferences getAudioPreferences() {
        // One preferences file holds the PLAYLIST_MODE and REPEAT_MODE choices for shuffle and
        // repeat.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: the ads are refreshed and the manager's last status
        // decides what happens. EXPANDED runs a new expansion. SAVED reloads the file if it is at
        // most a day old, where 24 * 60 * 60 * 1000 is 86,400,000 ms. Any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // One day
                long maxAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (null != pendingItem) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * The station index passed to StationNames.getName for share text. It starts at -1.
     */
    int trackIndex = -1;

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so each start and stop pair registers and unregisters exactly
        // once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is already connected. On a first start
        // audioService is still null and this does nothing.
        refreshPlaybackUi();
    }

    /**
     * The track index from the launch intent's AutoPlayTrack extra, played once when both the
     * service and the playlist are ready. -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1607274185_9bc5a4c078_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep whatever id their layout root declares,
            // instead of taking a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear viewLayout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Track info counts as pending when the dialog was showing or a fetch was in progress. In
        // either case the saved playlist is loaded with a maximum age of 0.
        boolean trackInfoPending;
        if (null != savedState) {
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example on rotation, does not start the track again.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent and this
        // screen waits for its broadcast. Expandability is only worked out here on a fresh start,
        // because the saved state already holds it.
        boolean expanding = Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_types, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused unless track info is being shown
                long maxAgeMillis = 1 * 24 * 60 * 60 * 1000; // 1 days in millis
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // For a list that is not expandable, the playlist is built from the files, titles,
                // descriptions and types arrays, with the saved shuffle mode and repeat OFF, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1607274185_9bc5a4c078/radio_playlist_101";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_files, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_titles, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_descriptions, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (null == savedState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_types, R.array.Shoutcastradio_1607274185_9bc5a4c078_track_files);
            }
            if (Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Only the rotation is taken from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not shown again after recreation.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && null != trackInfoView) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask unless their URI equals lastBadHtml. In that case
            // the dialog opens with StreamInfo.empty(), so only the title and description are
            // shown.
            final AudioItem item = pendingItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.DownloadListener listener = new StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
                // Asset tracks are read from the APK through an AssetFileDescriptor. Other tracks
                // go through RemoteTrackInfoTask with the item's URI.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        // The asset path is the folder joined to the URI with "/". For example,
                        // folder "audio" and URI "a.mp3" give "audio/a.mp3", while an empty or
                        // null folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted step.
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private boolean differsFromLastBad(String url) {
        // A null URL gives false, so a live item without a URI opens with empty stream info and no
        // fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called by TrackInfoLoadCallback to drop the finished task.
     */
    void showHideTip() {
        infoTask = null;
    }

    /**
     * Called by TrackInfoLoadCallback once the result is stored.
     */
    void clearTipButtons() {
        pendingItem = null;
    }

    /**
     * Resets the dialog scroll so new info opens at the top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The stream info listener of this screen, nested because its top-level name is another
     * station's: hands the info to showShoutcastInfo and keeps the returned HTML of an
     * unreadable status page in lastBadHtml.
     * Bound to one AudioItem, so a late result is shown against the item it was requested for.
     */
    static final class StreamInfoListener implements StreamInfoTask.DownloadListener {
        final Shoutcastradio_1607274185_9bc5a4c078 outer;
        final AudioItem item;

        StreamInfoListener(final Shoutcastradio_1607274185_9bc5a4c078 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(final StreamInfo si) {
            this.outer.showShoutcastInfo(this.item, si);
        }

        @Override
        public final void onError(final String html, final int errCode) {
            //Only error codes -3 and -1 keep the returned text.
            if (errCode == -3 || errCode == -1) {
                this.outer.lastBadHtml = html;
            }
        }
    }

    /**
     * The file-tags callback of this screen, nested because its top-level name is another
     * station's.
     */
    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final Shoutcastradio_1607274185_9bc5a4c078 outer;
        final AudioItem item;

        TrackInfoLoadCallback(final Shoutcastradio_1607274185_9bc5a4c078 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo ti) {
            this.outer.removeDialog(3);
            this.outer.showHideTip();

            this.outer.trackInfoTitle = this.item.title;
            if (ti != null) {
                this.outer.trackInfoArtist = ti.artist;
                this.outer.trackInfoAlbum = ti.album;
                this.outer.trackInfoYear = ti.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
            this.outer.trackInfoShoutcast = "";

            this.outer.trackInfoDescription = this.item.description;

            this.outer.updateTrackInfo();

            this.outer.showingTrackInfo = true;
            this.outer.clearTipButtons();
            this.outer.showDialog(2);
        }
    }

    void showShoutcastInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once. The dialog changes go through the
        // Handler, so they run on the main thread whatever thread delivered the info.
        infoTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // Only a StreamInfo other than the shared empty instance adds stream data; the check
        // compares references. With a song title, the title becomes item title, two line
        // separators, then the song. The status line reads online when status is nonzero. Artist,
        // album and year are cleared for every stream.
        String shoutcastText;
        if (null != info && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasCachedFile(AudioCacheService cacheService, String path) {
        // False for a missing cache service or an empty file name. Otherwise the file must exist
        // at the path the cache service resolves.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    private void expandPlaylist() {
        // Hands the manager an empty playlist that carries this station's name and modes through
        // the static setLoadedPlaylist. It then sends the resource array ids with
        // SAVE_AFTER_EXPANDING, so the expanded list is also written to the file that loadPlaylist
        // reads. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        String filename = "Shoutcastradio_1607274185_9bc5a4c078_playlist.json";
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1607274185_9bc5a4c078/radio_playlist_101";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist expandToPlaylist = builder.build();
        Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.setLoadedPlaylist(expandToPlaylist);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1607274185_9bc5a4c078_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1607274185_9bc5a4c078_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1607274185_9bc5a4c078_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1607274185_9bc5a4c078_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // The adapter is created on the first call and later only given the new playlist, which
        // keeps the RecyclerView's adapter instance. The saved scroll position is restored each
        // time.
        if (null == recyclerView) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1607274185_9bc5a4c078);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on another list, so a track
        // of this list that is already playing or paused is not restarted. autoPlayTrack is
        // cleared whether or not it played. With no request pending, the method returns before
        // touching pendingAutoPlay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins, then the local playlist's mode, then the service's, then
        // SEQUENTIAL. An unknown saved name makes Enum.valueOf throw an IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (null != saved) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads the index that saveListPosition stored in this activity's own preferences, which
        // is 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void saveListPosition() {
        // The first completely visible row is saved. -1, meaning no row is fully visible, is
        // stored as 0.
        if (null != layoutManager) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", scrollPosition);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * serviceStarting is true from bindService until onStop. Together with serviceBound it keeps
     * onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Replaced by applyToolbarColors from the theme or the swatch text color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private boolean isPlayingThisPlaylist() {
        // Checks only that the service holds this playlist, not that it is playing. Callers test
        // isPlaying or getState separately.
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // A text color of -1 takes the color from the toolbar theme
    private void applyToolbarColors(int textColor) {
        // The primary color tints the play, pause and stop buttons and the title and time texts.
        // The accent color is derived from the same theme with the primary color as its default.
        if (textColor == -1) {
            int toolbarTextTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != toolbarTextTheme) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTextTheme));
            }
        } else {
            primaryColor = textColor;
        }
        accentColor = primaryColor;
        int toolbarAccentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != toolbarAccentTheme) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarAccentTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (null != playButton) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (null != titleText) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (null != timeText) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (null != stopButton) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private TextView titleView;
    private String statusText;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState keeps the
        // latest title for onCreate to show again.
        statusText = text;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (null == timeView) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeView) {
            timeView.setText(text);
        }
    }

    private void updatePlaybackButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while audio plays from this
        // playlist, so audio from another list leaves the play button here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of stacking new toasts.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE reports
        // no telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // Without the menu item, refreshSpinning asks onCreateOptionsMenu to start the spinner
        // later. With it, the action view expands now and the flag is cleared.
        boolean spinWhenReady;
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinWhenReady = false;
        } else {
            // Started once the menu item exists
            spinWhenReady = true;
        }
        refreshSpinning = spinWhenReady;
    }

    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (null != titleBlinker) {
            titleBlinker.start();
        }
    }

    private void stopBlinking() {
        // Needs the time view, which stopBlinking leaves visible so a stopped blinker does not
        // hide the time.
        if (null != titleBlinker && null != timeView) {
            titleBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Sets the bar and the elapsed time to zero, for example when playback stops.
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void refreshPlaybackUi() {
        // Acts only while the service holds this playlist. The title is written only when
        // titleView is null. While playing, any queued progress tick is removed before a new one
        // is posted, so only one update loop runs.
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (null == titleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && null != timeView) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int index) {
        // The local current index is set even if no playback follows. Playback needs both an
        // adapter item at that index and the service. If the service is not bound yet, the play
        // intent is also used to bind, and the connection callback updates the controls.
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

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
     * Ticks once a second and reschedules itself only while the service reports playing, so
     * pausing ends the loop. Without a seek bar it updates only the text and reposts on the time
     * view.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (null == audioService) {
                return;
            }

            if (seekBar == null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }

                return;
            }

            int pos = audioService.getPosition();
            // A position of -1 is written to the seek bar as is, while the text shows 0:00.
            seekBar.setProgress(pos);
            if (pos != -1) {
                setTimeText(TimeFormatter.format(pos));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * The next state the blinker shows. It starts false, so the first tick hides the time.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity's thread, so posted dialog and UI steps run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * These flags decide which context menu entries appear and whether their actions run; the
     * share flags also shape the options menu.
     */
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are handled only while the service holds this playlist, so events from
         * another station's list leave this screen alone. The state extra goes through
         * PlaybackState.valueOf, which throws if it is missing or unknown. After any state change
         * the list is redrawn so the row marks follow.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle messages only if it's for the playlist
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Stopped clears the title unless it already shows no_track, so the
                    // placeholder survives a stop.
                    case Stopped: {
                        resetSeekBar();
                        updatePlaybackButtons(false);    // Shows Play button
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlaybackButtons(false);    // Shows Play button
                        startBlinking();
                        break;
                    }
                    // Preparing shows pause at once, before audio starts, and resets the progress
                    // to 0:00.
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);    // Shows Pause button
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlaybackButtons(true);    // Shows Pause button
                        stopBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (null == s || 0 == s.length()) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (null != s) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the saved repeat mode, else OFF,
     * and the current shuffle mode. Only LOADED saves it again. Only EXPANDED stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncPlaylists;
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the audio service only if it has none or the same one
                syncPlaylists = !(null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.getLoadedPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (null != audioService && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist file is missing or too old; build it again
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncPlaylists = !(null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.getLoadedPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. Other statuses are ignored, and an
                // unknown name makes valueOf throw.
                String statusText = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (null != statusText) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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

    // Carries the audio service's current track and state over to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that differs from both the current and the new one ends the method
        // before setPlaylist, so the service keeps its list. Otherwise the service's current track
        // is found in the new list: first by its index if the item there still matches, then by
        // the item, then by URI. For example, a track moved from index 2 to 5 gets index 5.
        if (null != audioService && null != newPlaylist) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (null != audioServicePlaylist) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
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
                // Playback state is copied whenever the service has a playlist, so the new list's
                // rows show the service's current state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        // The static setLoadedPlaylist call comes before the SAVE intent, so the manager finds the
        // list to save when it handles the intent.
        Intent s = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607274185_9bc5a4c078.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.class);
        s.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607274185_9bc5a4c078_playlist.json");
        Shoutcastradio_1607274185_9bc5a4c078_PlaylistManager.setLoadedPlaylist(playlist);
        startService(s);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1607274185_9bc5a4c078_activity_title);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    private View trackInfoView;
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
}
