/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * downloads and cache state handled by a bound AudioCacheService. onCreate either builds the list
 * from resource arrays or asks the playlist manager service to load or expand it, and the answer
 * arrives later as a local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers the local receivers, and onStop saves the list, cancels CacheSyncTask, unbinds and
 * unregisters, so each visible period starts from a fresh connection. Service broadcasts update
 * the title, time, seek bar, play/pause buttons and the pause blinker, but AudioServiceReceiver
 * acts only while isPlaylistActive holds. User commands reach the service as startService intents
 * with player type 3. The context menu's group id picks the action and its item id carries the row
 * position.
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

public class Shoutcastradio_1627133114_984a384f76 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRunPending = true;
    /**
     * Station index used only to name the station in share text when an item yields none; onCreate
     * replaces -1 with StationNames.getDefaultIndex.
     */
    int stationId = -1;

    /**
     * Static, so every instance of this activity asks the same checker; isParentReachable passes
     * it the theme key "material".
     */
    private static MivorioActivity.ParentChecker ThemeChecker = new MivorioActivity.ParentChecker();

    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by the playlist
     * manager; it then routes loading, saving and onRestart reloads through the manager's JSON
     * file, and it survives rotation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, a newly bound service or a freshly set adapter starts track 0 (only when the
     * service is stopped or paused on another list); onCreate clears it and each consumer resets
     * it after one use.
     */
    private boolean resumeFromStart;

    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Vibrant swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter; on connect it may be replaced by the service's own instance,
     * and on manager broadcasts by the manager's instance, so code must not keep a stale reference
     * to it.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Non-null only while the options menu keeps the refresh item; startProgressAction defers
     * through progressActionPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the item is found, and it is saved across rotation.
     */
    private boolean progressActionPending;
    /**
     * Decides whether the refresh item stays in the options menu; set when the list is expandable.
     */
    private boolean refreshNeeded;
    private int displayRotation = -1;
    /**
     * One Toast object reused by showToast, which swaps its text and shows it again for each
     * message.
     */
    private Toast toast = null;
    private ImageButton stopButton;

    /**
     * The trackInfo strings are filled by setStreamTrackInfo or the track info callbacks, read by
     * onPrepareDialog for dialog 2, and saved in onSaveInstanceState so the dialog can be refilled
     * after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog (id 2) is up; its OK and cancel handlers clear it, and onCreate
     * uses it to choose a zero max age when loading.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null means dialog 3 is in progress, and it is saved as
     * a parcelable so onCreate sees a pending lookup after rotation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by hasNewBadHtml; a stream whose URL equals it gets empty info instead of a new
     * lookup. Volatile makes a write from any thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY; // Current scroll position (in pixels) of info dialog
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; consumed once, by whichever
     * of onServiceConnected and setupAdapter has both list and service first, then reset to -1.
     */
    private int autoPlayTrack = -1;
    @SuppressWarnings("FieldCanBeLocal")
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers it only when
     * null and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill fields
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Looked up lazily and nulled in onStop, so callers fetch it again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Nulled by playTrack and onStop; updateNowPlaying writes the service's title only while this
     * is null, so a new track or a new start refreshes the title once.
     */
    private TextView trackTitleView;

    // Audio Service variables
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode it records which ringtone action (1 ringtone, 2
     * notification, 3 alarm) and which row wait for a permission; -1 in both means nothing is
     * pending, and every outcome clears them.
     */
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    /**
     * Holds the result of bindService, so a failed bind leaves it false and onStart tries again on
     * the next start.
     */
    private boolean cacheBound;
    private TrackInfoHolder cacheTask;
    /**
     * themeColor and accentColor are overwritten by applyToolbarColor during onCreate and whenever
     * the swatch is ready.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceConnected and serviceBinding together keep onStart from binding twice; onStop unbinds
     * when either is set because a bind can be pending before the connection arrives.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ringtone related settings
     */
    private boolean ringtoneEnabled = false;
    /**
     * Each of the three flags gates both its context menu entry and its branch in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Share related settings
     */
    private boolean shareEnabled = true;
    /**
     * When true the share item is shown as an always-visible action with its own icon; when false
     * the item is removed from the menu.
     */
    private boolean shareAsAction = true;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Next visibility the blinker applies to the time text; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle, kept even when no view is found; saved across rotation and
     * compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * used to leave dialog callbacks before removing or showing dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Blinks the current time while playback is paused.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item. With a title, the album, artist and year follow in
     * parentheses, separated by commas, and then the URL after a space. For example, title "Song",
     * album "LP", year "1999" and URL "u" give "Song (LP, 1999) u". Without a title, only the URL
     * is used. A non-empty result passes through the listening_to string; an empty one is returned
     * as it is.
     */
    private String formatNowPlaying(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                s = title;
                // Without album the artist opens the parentheses: artist "A" and year "Y" give
                // "Song (A, Y)"; with only a year the result is "Song (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // The URL joins a titled entry only when hasShareableUri holds; title "Song" with
                // nothing else and no shareable URI gives just "Song".
                if (item.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // An untitled entry uses its URI without the hasShareableUri test.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // Returning "" rather than the wrapped text lets callers test length() == 0 and fall back
        // to the station name.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Receives playback broadcasts from the audio service and mirrors them in the title, time
     * text, seek bar, play/pause buttons and blinker.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before any action, so broadcasts about a list other than this one leave the
            // screen untouched.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                // Preparing shows the service's title, the pause button and a zeroed time, and
                // stops the blinker so the time is visible.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Clear the currently shown title.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updateNowPlaying also restarts the one-second progress loop, which ends by
                    // itself once playback stops.
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows the play button and starts the blinker; the time is left as it was.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are refreshed after every state change so their look follows the current
                // item; recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; without a seek bar only the time text follows
                // it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npt = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; when the service is stopped and the title is not
                // already no_track, the text is blanked instead, so a stopped player shows no
                // stale title.
                if (npt == null || npt.length() == 0) {
                    npt = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    npt = "";
                }
                setTrackTitle(npt);
            } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the SetRingtoneService.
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
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Reads as "no service, or the service has a list that is not this one"; a service
                // with no list still receives the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // A list from the manager gets the saved repeat mode, else OFF, and the shuffle
                // mode from currentShuffleMode(), whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager's static current list; when it is null nothing changes and the
                // broadcast is ignored.
                Playlist managerPlaylist = Shoutcastradio_1627133114_984a384f76_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // playlist is reassigned before applyPlaylistFromManager, so that method
                    // compares the service's list with the newly loaded one.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromManager(playlist);
                    setupAdapter();
                    // Writing the file right away stores the repeat and shuffle modes just applied
                    // to the loaded list.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A list loaded while the service is paused on it starts the blinker, just as
                    // onServiceConnected does.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list the manager could not load is rebuilt from resources; expandPlaylist also
                // starts the refresh spinner.
                expandPlaylist();
                return;
            }
            // Same takeover as PLAYLIST_LOADED but without saving, since expandPlaylist asks the
            // manager to save after expanding; the spinner stops whether or not a list arrived.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist managerPlaylist = Shoutcastradio_1627133114_984a384f76_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromManager(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgressAction();
                return;
            }
            // Only the ERROR action enters; the STATUS extra is parsed with valueOf, and only
            // ERROR_EXPANDING stops the spinner.
            if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Background pass started after each cache bind that brings each cache entry in line with the
     * files on disk and with what the player is doing; it returns a Boolean telling onPostExecute
     * whether rows need redrawing. The caller must set activity before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        Shoutcastradio_1627133114_984a384f76 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Void... params) {
            boolean changed = false;
            // References are read once at the start, so later changes to these fields during the
            // pass are not seen.
            final Playlist list = activity.playlist;
            final AudioService player = activity.audioService;
            final AudioCacheService cache = activity.audioCacheService;
            if (list != null && cache != null) {
                // Synchronize the cache state of each playlist item.
                boolean haveConnection = NetworkState.isConnected();
                if (player != null) {
                    boolean sameList = list.isSamePlaylist(player
                            .getPlaylist());
                    // The service's current item is compared only when both lists are the same;
                    // otherwise AudioItem.empty() is compared with each entry.
                    AudioItem currentItem = sameList ? player.getCurrentItem()
                            : AudioItem.empty();
                    int cnt = list.size();
                    for (int i = 0; i < cnt; ++i) {
                        // Checked on each entry so onStop's cancel(true) ends the pass early;
                        // cache changes already made stay.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (cache.contains(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // An entry marked cached whose file is gone is marked uncached; an
                                // uncached DOWNLOADED entry becomes cached if its file exists,
                                // else its state goes back to NONE.
                                if (cacheItem.cached) {
                                    boolean haveFile = activity.isCachedFilePresent(cache, cacheItem.fileName);
                                    if (!haveFile) {
                                        cache.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = activity.isCachedFilePresent(cache, cacheItem.fileName);
                                    if (haveFile) {
                                        cache.setCached(url, true);
                                    } else {
                                        cache.setState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from cacheItem as fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again only with a connection and only
                                // for downloadable items that are not live streams.
                                if (haveConnection && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !currentTrack)) {
                                    cache.setState(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Handle currently playing or paused item,
                            // as distinct from item being downloaded.
                            if (sameList && currentTrack) {
                                if (player.isPlaying()) {
                                    CacheItem.CacheState state = player
                                            .isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    cache.setState(url, state);
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cache.setState(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the Audio Service only the kept and downloaded
                    // state of each entry is checked.
                    int cnt = list.size();
                    for (int i = 0; i < cnt; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.contains(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean haveFile = activity.isCachedFilePresent(cache, cacheItem.fileName);
                                    if (haveFile) {
                                        // continue skips the changed = true at the end, so only
                                        // entries whose state was altered mark the pass as
                                        // changed.
                                        continue;
                                    }
                                    cache.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean haveFile = activity.isCachedFilePresent(cache, cacheItem.fileName);
                                    if (haveFile) {
                                        cache.setCached(url, true);
                                    } else {
                                        cache.setState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // AsyncTask calls this on the UI thread with the Boolean built in doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Monitors connection to the cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Both cache files are named straight after binding, the shared index first.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder is cast to ServiceBinder, so this connection works only with services
            // that return that binder type.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1627133114_984a384f76_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1627133114_984a384f76.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * On connect the activity takes the service, refreshes the screen, then reconciles lists: a
     * non-empty service list that is the same list replaces this one so both share one object; an
     * empty or missing service list receives this one; a different non-empty service list is left
     * alone and the screen stays inactive.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            serviceBinding = false;
            updateNowPlaying();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // With no list yet (the manager is still loading) nothing is played here; setupAdapter
            // performs the same auto-play once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An auto-play track wins over resumeFromStart; both are cleared so neither fires
                // again in setupAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                    return;
                }
                if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlaylistActive() ? audioService : null;
        }
    };

    /**
     * Shows the service position each second and posts itself again only while playing, so the
     * loop ends by itself on pause or stop; a position of -1 shows "0:00" and ProgressBar clamps
     * the -1 progress to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view exists; updateNowPlaying removes
                        // callbacks from currentTimeView before posting to avoid two loops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627133114_984a384f76");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, since setAsRingtone refuses ringtones on
        // devices without one.
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1627133114_984a384f76_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return ThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The id is read before the null test; a null view yields 0 and then returns without
        // action.
        int id = (v != null ? v.getId() : 0);
        if (v == null) {
            return;
        }
        if (id == R.id.play) {
            // Play selected track.
            if (audioService != null) {
                // The list is pushed first, so Play switches the service to this list even if it
                // was playing another; without a list the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);
            } else {
                return;
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627133114_984a384f76");
        } else if (id == R.id.pause) {
            // Pause the current playback.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.stop) {
            // Stop the current playback.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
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
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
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
            // The toggle reads the mode through currentShuffleMode, so the stored preference, not
            // the list, decides the next mode.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Set repeat mode according to current mode.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no list the cycle
            // starts from OFF.
            switch (mode) {
            case OFF:
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
        case 6:
            // Show information about the selected track
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    // Dialog 3 is the progress dialog; onPrepareDialog reads trackInfoItem and
                    // starts the lookup that later shows dialog 2.
                    showDialog(3);
                }
            }
            break;
        case 1:
            // Set the selected track as the device ringtone
            if (ringtoneEnabled) {
                // Ringtone, notification and alarm share one path: write-settings permission
                // first, then storage permission, then setAsRingtone with the matching
                // RingtoneManager type.
                if (canWriteSettings()) {
                    requestStorageAndSet(1, itemId);
                } else {
                    requestWriteSettings(1, itemId);
                }
            }
            break;
        case 2:
            // Set the selected track as the notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStorageAndSet(2, itemId);
                } else {
                    requestWriteSettings(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStorageAndSet(3, itemId);
                } else {
                    requestWriteSettings(3, itemId);
                }
            }
            break;
        case 4:
            // Share the selected track.
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String nowPlaying = formatNowPlaying(audioItem);
                        // An entry that formats to nothing is shared as "listening to" the station
                        // name.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, StationNames.getName(
                                    this, stationId));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 11:
            // Download the selected track and play it when done.
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Distinct request codes from RequestCodes.next keep the play and load
                    // PendingIntents from being merged with earlier ones that hold equal intents.
                    int playRequestCode = RequestCodes.next();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                            Shoutcastradio_1627133114_984a384f76_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                    }
                    // The load PendingIntent lets whoever fires the play intent reload this
                    // activity's playlist file through the manager.
                    Intent loadIntent = Shoutcastradio_1627133114_984a384f76_PlaylistManager.createLoadIntent(this,
                            "Shoutcastradio_1627133114_984a384f76_playlist.json");
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    // A bound cache service downloads directly and fires the play PendingIntent
                    // when done; without the binding the same request goes out as a DOWNLOAD
                    // intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                        startService(downloadIntent);
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627133114_984a384f76");
                }
            }
            break;
        case 12:
            // Download the selected track.
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // Unbound, the download is requested by intent with autoplay off; bound, it is
                    // queued in the cache service.
                    if (audioCacheService == null) {
                        Intent intent = new Intent(
                                "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(itemId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627133114_984a384f76");
            break;
        case 16:
            // Pause playback immediately
            if (audioService == null || playlist == null
                    || !playlist.isSamePlaylist(audioService.getPlaylist())) {
                break;
            }
            if (!playlist.isCurrentIndex(itemId)) {
                break;
            }
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
            startService(pauseIntent);
            break;
        case 17:
            if (audioService == null || playlist == null
                    || !playlist.isSamePlaylist(audioService.getPlaylist())) {
                break;
            }
            if (!playlist.isCurrentIndex(itemId)) {
                break;
            }
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            break;
        case 18:
            boolean changed = false;
            // Resetting stops playback only when this row is the service's current one, and resets
            // its saved progress to 0 when the cache service is bound; rows are redrawn if either
            // happened.
            if (audioService != null && playlist != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameList && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
        case 19:
            // Delete the downloaded file for the selected track.
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Unbound, deletion is requested by a DELETE intent; bound, it is a direct
                    // call.
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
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
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1627133114_984a384f76_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(
                true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView
                .setLayoutManager(
                        layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A lookup counts as pending if the info dialog was showing or an item was still being
            // fetched; that forces a zero max age below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restore state that was lost when the screen was turned:
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText shows the last title at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;
        // When the manager is already busy no new request is sent; its broadcast delivers the
        // list. Only a fresh start recomputes expandability, since restored state already holds
        // it.
        if (Shoutcastradio_1627133114_984a384f76_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1627133114_984a384f76_track_types, R.array.Shoutcastradio_1627133114_984a384f76_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Shoutcastradio_1627133114_984a384f76_PlaylistManager.isExpanding(this)) {
                startProgressAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1627133114_984a384f76_track_types, R.array.Shoutcastradio_1627133114_984a384f76_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while a track info
                // dialog is involved.
                loadPlaylistWithMaxAge(showingTrackInfo || trackInfoPending ? 0 :
                        24 * 60 * 60 * 1000); // One Day in milliseconds
            } else {
                // A list that needs no expansion is built here from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Shoutcastradio_1627133114_984a384f76/radio_playlist_6";
                Playlist.PlaylistBuilder resourceExpander = expander.addTracks(this,
                        R.array.Shoutcastradio_1627133114_984a384f76_track_files,
                        R.array.Shoutcastradio_1627133114_984a384f76_track_titles,
                        R.array.Shoutcastradio_1627133114_984a384f76_track_descriptions,
                        R.array.Shoutcastradio_1627133114_984a384f76_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(
                    this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
        case 3:
            ProgressDialog d = new ProgressDialog(this);
            d.setMessage(getString(R.string.getting_track_info));
            d.setIndeterminate(true);
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the running lookup, and removeDialog
                    // discards it so the next showDialog(3) builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = d;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startProgressAction();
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Perform any cleanup when the Activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.goto_current_track:
            // This item only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            saveScrollState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1627133114_984a384f76");
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist == null) {
                break;
            }
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
        case R.id.repeat_mode_single:
            if (playlist == null) {
                break;
            }
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist == null) {
                break;
            }
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
        case R.id.share:
            String nowPlaying = "";
            // Share uses the service's text whenever it has a current track, even one from another
            // list, then the list's current item, then the station name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0
                        && !text.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, text);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = formatNowPlaying(currentItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    // A missing or empty title shows track_has_no_title.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }
                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the view is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.
                                        scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: {
            final AudioItem item = trackInfoItem;
            if (item == null) {
                // With no item the progress dialog is removed through a post, so the removal runs
                // after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else if (item.type.isLiveStream()) {
                // Stream information
                if (hasNewBadHtml(item.uri)) {
                    trackInfoItem = item;
                    // A failed lookup keeps the page in lastBadHtml and still shows the dialog,
                    // with empty info (Shoutcastradio_1627133114_984a384f76_DownloadListener).
                    StreamInfoTask streamTask = new StreamInfoTask(new Shoutcastradio_1627133114_984a384f76_DownloadListener(this, item));
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else {
                // File or Asset information.
                trackInfoItem = item;
                // Without tag data, artist, album and year are blanked; the title and description
                // come from the item (Shoutcastradio_1627133114_984a384f76_TrackInfoCallback).
                TrackInfoCallback listener = new Shoutcastradio_1627133114_984a384f76_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        // Assets live under the playlist folder when one is set. For example,
                        // folder "audio" and URL "a.mp3" open "audio/a.mp3". The playlist may
                        // still be loading here.
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(afd);
                    } catch (IOException ex) {
                        // An asset that cannot be opened clears the lookup state and removes the
                        // progress dialog, leaving no info dialog.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm; an empty result or a denial skips
        // the change, and the pending pair is cleared after every code.
        switch (requestCode) {
        case 1:
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                break;
            }
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                break;
            }
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                break;
            }
            setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists reload here: EXPANDED expands again and SAVED reloads the file
        // with a one-day max age; other statuses leave the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1627133114_984a384f76_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000); // One Day in milliseconds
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save state that will be lost when the screen is turned.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the Activity becomes visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The audio service is bound only when neither connected nor already binding; its result
        // arrives in audioServiceConnection.
        playerType = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        // Connect to the Audio Service.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for messages from the Audio Service.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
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

        // Register for messages from the Set Ringtone Service.
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for messages from the playlist manager.
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Before the service connects this returns at once; onServiceConnected calls it again.
        updateNowPlaying();
    }

    /**
     * Called when the Activity is no longer visible to the user.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1627133114_984a384f76_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // serviceBinding is checked too because a bind may still be pending without a connection.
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
        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Nulling the views makes setTrackTitle and the seek bar code look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopProgressAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int themeColor) {
        // -1 means no vibrant colour, so the controls keep their background; the text and icon
        // colour still come from themeColor.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setupAdapter() {
        // The adapter is created once; later lists are swapped into it, so row listeners stay
        // attached.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int itemLayoutId = R.layout.audio_list_row_shoutcastradio_1627133114_984a384f76;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, itemLayoutId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto-play runs only if the service is stopped or paused on another list; for example,
        // auto-play track 2 while another list plays is dropped and autoPlayTrack is still
        // cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!resumeFromStart) {
                    // This return skips the resumeFromStart reset at the end, which is already
                    // false in that case.
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }
            }
            resumeFromStart = false;
        }
    }

    private void applyToolbarColor(int color) {
        // With -1 the text colour of the toolbar theme is used; if that theme attribute is
        // missing, themeColor keeps its previous value.
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        // accentColor defaults to themeColor and is replaced by the theme's accent when the
        // toolbar theme exists.
        this.accentColor = this.themeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /* Request Permissions */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // The pending pair is stored before asking; OK opens the system write-settings screen for
        // this package with code 50, and any other answer clears the pair.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int buttonId = which;
                        switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            requestIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                            startActivityForResult(requestIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void requestStorageAndSet(int requestCode, final int trackIndex) {
        // With storage permission held the ringtone is set at once; otherwise the answer arrives
        // in onRequestPermissionsResult with the same request code, after an optional rationale
        // dialog.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                Shoutcastradio_1627133114_984a384f76.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Shoutcastradio_1627133114_984a384f76.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int buttonId = which;
                                switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The dialog reads permissionRequestCode, which holds the
                                    // requestCode stored above.
                                    ActivityCompat.requestPermissions(Shoutcastradio_1627133114_984a384f76.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Shoutcastradio_1627133114_984a384f76.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.
                Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local and service lists are both updated, since they may be different objects; the
        // mode is stored under PLAYLIST_MODE, which currentShuffleMode reads first.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Repeat goes through the service's setter, then to the local list, and is stored under
        // REPEAT_MODE for lists the manager hands over later.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Updates the Play and Pause buttons.
     *
     * @param isPlaying True if the audio currently is playing, False otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and this list is active, otherwise play shows;
        // exactly one of the two is visible when both views exist.
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Plays the indicated track
     *
     * @param trackIndex Index of item in the list
     */
    private void playTrack(int trackIndex) {
        // The local cursor moves even when nothing is sent, so the highlighted row changes without
        // a service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Nulling trackTitleView makes updateNowPlaying write the new track's title.
        trackTitleView = null;
        // startService has already started the service; binding here only reconnects the activity
        // to it.
        if (!serviceConnected) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Hands a playlist from the playlist manager to the Audio Service,
     * keeping the current track where the service already plays this list.
     */
    private void applyPlaylistFromManager(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // A service list that matches neither the current nor the new list keeps playing
        // untouched; otherwise the new list takes the service's current track and playback state
        // and is handed to the service.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The index is kept when the service list's item there is the one playing; else
                // the playing item is sought in the new list by identity, then by URI. For
                // example, item X at index 4 found at 6 makes 6 current.
                int selectableIndex = servicePlaylist.getCurrentIndex();
                if (selectableIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectableIndex),
                        audioService.getCurrentItem())) {
                    // Look up the service's current item in the new playlist.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        selectableIndex = newPlaylist.indexOf(audioItem);
                        if (selectableIndex == -1) {
                            selectableIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        selectableIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(selectableIndex)) {
                    newPlaylist.setCurrentIndex(selectableIndex);
                }
            }
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // A stored preference wins, then the list's mode, then the service's, and SEQUENTIAL when
        // neither exists; valueOf throws on a stored name that is not a ShuffleMode.
        Playlist.ShuffleMode mode = null;
        String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // -1, when no row is fully visible, is stored as 0; the playback state and current
            // index are stored alongside.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * True only when the service is bound and plays a list that isSamePlaylist with this one. Most UI updates
     * check it first.
     */
    private boolean isPlaylistActive() {
        boolean active = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant, so true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void expandPlaylist() {
        // The built list carries only name, modes and owner; the tracks come from the resource
        // array ids sent to the manager, which expands them, saves to the JSON file and answers
        // with PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1627133114_984a384f76_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // Same name as the list onCreate builds directly.
        expander.name = "Shoutcastradio_1627133114_984a384f76/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Shoutcastradio_1627133114_984a384f76_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1627133114_984a384f76_track_files);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1627133114_984a384f76_track_titles);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1627133114_984a384f76_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1627133114_984a384f76_track_types);
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1627133114_984a384f76_playlist.json");
        expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgressAction();
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
        // expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.action.LOAD", null, this,
                Shoutcastradio_1627133114_984a384f76_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1627133114_984a384f76_playlist.json");
        loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627133114_984a384f76.PlaylistManager.action.SAVE", null, this,
                Shoutcastradio_1627133114_984a384f76_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1627133114_984a384f76_playlist.json");
        // The manager's current list is set before the SAVE intent so the manager writes this
        // list.
        Shoutcastradio_1627133114_984a384f76_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        int stringResourceId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringResourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringResourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringResourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResourceId);
    }

    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a phone radio.
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts the progress animation of the refresh action while the playlist
     * is being expanded.
     */
    private void startProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshMenuItem);
            progressActionPending = false;
        } else {
            // With no refresh item yet the request is remembered, and onCreateOptionsMenu starts
            // the spinner later.
            progressActionPending = true;
        }

    }

    private void stopProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        }
        progressActionPending = false;
    }

    private void updateNowPlaying() {
        // Nothing changes while the service plays another list; the title is written only when
        // trackTitleView was cleared.
        if (audioService == null || !isPlaylistActive()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                setTimeText(TimeFormatter.format(pos));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing first keeps only one progress loop alive.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText changes even when the view is missing, so the text survives to the next save.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage, list, item, live stream, then phone radio for ringtones
        // only; each failure shows a message and stops. The item, its folder and the type go to
        // SetRingtoneService.
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * @return True if external storage is mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getAnalyticsEvent() {
        // "Radio".toLowerCase() + "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasNewBadHtml(String url) {
        // True for any non-null URL other than lastBadHtml; for example, with lastBadHtml "u1",
        // "u2" is true and "u1" false.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        // A null or empty name counts as missing, as does a missing service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the stream information.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo trackInfo) {
        String shoutcast;
        // The empty StreamInfo is compared by identity; with real info the title is the item
        // title, two line breaks, then the song, and the stats block begins with online or offline
        // from status (0 means offline).
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + nl + nl + trackInfo.getSongTitle()
                    : item.title;
            StringBuilder sb = new StringBuilder();
            sb.append(getString(
                    trackInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).
                    append(nl);
            sb.append(getString(
                    R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners)).
                    append(nl);
            sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(nl);
            sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).
                    append(nl);
            sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no tags, so artist, album and year are blanked while the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Displays track information in the Track Info view.
     */
    // The steps of showing a file's tags, called by Shoutcastradio_1627133114_984a384f76_TrackInfoCallback and
    // Shoutcastradio_1627133114_984a384f76_ShowTrackInfoTask.
    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        // The next info dialog opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
        trackInfoItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        // Task and item are cleared at once; the dialog work is posted to the handler's thread, so
        // a callback from any thread ends up showing dialog 2 on the UI thread after removing
        // dialog 3.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                setStreamTrackInfo(item, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                hasNewBadHtml(item.uri);
            }
        });
    }

}
