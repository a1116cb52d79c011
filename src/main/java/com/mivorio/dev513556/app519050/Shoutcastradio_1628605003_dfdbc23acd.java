/*
 * Shows a list of radio stations and controls their playback through a bound AudioService, while a
 * bound AudioCacheService tracks download and cache state for each row. On create, the playlist is
 * either built in place from resource arrays or, when those arrays are expandable, requested from
 * a playlist manager service. That result comes back as a local broadcast that
 * PlaylistManagerReceiver hands to the audio service and the RecyclerView adapter. onStart binds
 * both services and registers three local receivers, and onStop saves the playlist, cancels the
 * cache sync task, unbinds and unregisters. Playback broadcasts update the footer's title, time,
 * seek bar and play/pause buttons only while the service is playing this activity's playlist, and
 * context-menu actions cover track info dialogs, ringtones behind runtime permissions, sharing and
 * cache downloads.
 */
package com.mivorio.dev513556.app519050;

import android.annotation.TargetApi;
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

import com.mivorio.dev513556.app519050.CacheItem.CacheState;
import com.mivorio.dev513556.app519050.Playlist.ShuffleMode;
import com.mivorio.dev513556.app519050.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * The activity is its own click listener for the footer buttons, and refreshPlaylistAdapter passes
 * it to PlaylistAdapter as both the item click listener and the context menu listener.
 */
public class Shoutcastradio_1628605003_dfdbc23acd extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the deprecated showDialog/removeDialog API; onCreateDialog and
     * onPrepareDialog switch on these values.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * While this dialog is shown, onPrepareDialog starts the track info lookup for pendingItem;
     * the lookup's callback then replaces it with TRACK_INFO_DIALOG.
     */
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Request code used when opening the system write-settings screen, so onActivityResult can
     * tell that return apart and resume a pending ringtone request.
     */
    private static final int ACTIVITY_RESULT_MANAGE_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means no station index has been chosen yet; onCreate then takes
     * StationNames.getDefaultIndex, and the index feeds the station-name fallback used in share
     * text.
     */
    int themeColor = -1;

    /**
     * Permission code 1, 2 or 3 of a ringtone request that is waiting on a permission dialog or
     * the settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the playlist position that onContextItemSelected passed in; it
     * is read back as the item index once permission arrives, and -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Footer icon and text tint; applyToolbarColor replaces this starting value with the given
     * color or the theme's toolbar text color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set only in onServiceConnected, while serviceBinding is set as soon as bindService is
     * called; onStart checks both so it does not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; as initialised, only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private int toolbarColor;
    private boolean shareInMenu = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Next visibility the blink timer applies to the time text; it is flipped after each tick.
     */
    private boolean titleVisible = false;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can store it and the broadcast handlers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * True while the track info dialog is up; it is saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields are the dialog's content: prepareTrackInfo or the asset error path
     * fills them, onPrepareDialog copies them into the view, and onSaveInstanceState keeps them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, read in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; it is set before showDialog(PROGRESS_DIALOG), read by
     * onPrepareDialog, and saved as "GettingTrackInfo" so a lookup in progress survives
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it is compared against the stream URI across threads; hasNewHtml skips the
     * stream lookup when the URI equals this value.
     */
    volatile String lastBadHtml;
    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; whichever of
     * onServiceConnected or refreshPlaylistAdapter runs with the service and playlist ready plays
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoplay index is waiting, a connected service is told to play track 0;
     * onCreate starts it as false.
     */
    private boolean refreshPending;
    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager service rather than being built in
     * onCreate; this decides whether onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoHolder activeLoader;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has no refresh action or
     * does not exist yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can show it once the item is available; it is also kept across recreation.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created during construction, so it is tied to the main thread's looper; runnables posted
     * from task callbacks therefore touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runs on the main thread once the audio service binds: it adopts or hands over the playlist,
     * refreshes the footer, and then plays any pending autoplay or refresh track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder that holds the service through serviceRef; get() can
            // return null, which is why each use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            // A paused service playing this list makes the time text blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlaybackOfPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With an empty service playlist, ours is handed over without autoplay. When
                    // the service already holds the same list, its instance is adopted instead, so
                    // the activity and the service share one current index and playback state, and
                    // the adapter is repointed at it.
                    boolean startEmpty = servicePlaylist == null || servicePlaylist.size() == 0;
                    if (startEmpty) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A pending autoplay index wins over refreshPending; both are cleared after
                    // one play, so a later rebind does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this activity's own cache file is merged
            // into it, so the sync task started next reads combined entries.
            audioCacheService.switchCache("audio_cache.dat");

            audioCacheService.mergeCache("Shoutcastradio_1628605003_dfdbc23acd_cache.dat");
            // The task reads the activity's playlist and services from a background thread, so it
            // is given the activity before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1628605003_dfdbc23acd.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // activeLoader is dropped together with the cache service it worked with.
            activeLoader = null;
        }
    };

    /**
     * Each tick sets the time text to the stored visibility and flips it. Starting from false, the
     * first tick hides the text and the second shows it again, until stopBlinking makes it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns the service only while it is playing this activity's playlist, so the seek
        // listener gets null and has no service to seek when another list is playing.
        @Override
        AudioService getAudioService() {
            return isPlaybackOfPlaylist() ? audioService : null;
        }
    };
    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so a pause or stop ends the loop; updateNowPlayingUi starts it and onStop removes
     * it.
     */
    private Runnable progressRunnable = new Runnable() {
        // runs in UI thread
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means there is no position; the time text then shows
                    // "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Marks the index as current, looks the item up through the adapter, and proceeds only when
     * both the item and the service exist. It then hands the playlist to the service without
     * autoplay and sends the play action with TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updateNowPlayingUi call setTrackTitle again, because
            // it sets the title only while trackTitleView is null.
            trackTitleView = null;
            // When not bound yet, the same play intent is used to bind; the footer is then updated
            // in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is refreshed only when
     * trackTitleView is null, that is, after onStop or playTrack cleared it.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlaybackOfPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Removing before posting keeps repeated calls from stacking several
                        // one-second loops.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button shows only while the service is playing this list, and the play button
     * shows in every other case; both views are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlaybackOfPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (visible) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for saving and comparison
     * even when the footer view is not there.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(status);
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(timeText);
    }

    /**
     * The guard for all footer updates and for prev/next routing: it is false when the service or
     * the playlist is missing, or when the service holds a different list.
     */
    private boolean isPlaybackOfPlaylist() {
        boolean result = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    // Stops the blinking of the time display and leaves it visible.
    private void stopBlinking() {
        // The time text is made visible again after stopping, so blinking never leaves it hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if onStop had cleared it, and resets the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "Live", year "1999" and URI
     * "u" give "Song (Live, 1999) u", which is then wrapped in the listening_to string. With no
     * title, only the URI is used. A null item, or one with neither, gives "".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearName = item.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;
                // Any one of album, artist or year adds a parenthesised part; for example, artist
                // "A" with year "2001" and no album gives "Title (A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += albumName;
                        if (hasArtist) {
                            nowPlaying += ", " + artistName;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + yearName;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artistName;
                        if (hasYear) {
                            nowPlaying += ", " + yearName;
                        }
                    } else if (hasYear) {
                        nowPlaying += yearName;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // The URI is appended only when the item reports a shareable URI, while an item
                // without a title falls back to its raw URI whatever that check would say.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped, so callers can test for length 0 and fall back to the
        // station name.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    /**
     * Gives "radio_event"; the analytics calls below log literal strings instead of this value.
     */
    private static String getAnalyticsEventName() {
        String result = "Radio".toLowerCase() + "_event";
        return result;
    }

    /**
     * A named preferences file that stores PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * per-activity preferences that hold the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences result = getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
        return result;
    }

    /**
     * A saved mode wins; otherwise the playlist's mode is used, then the service's, and SEQUENTIAL
     * when neither exists. The shuffle toggle and both playlist builders rely on this order.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode result = null;
        // valueOf throws IllegalArgumentException if the stored text does not name a ShuffleMode
        // constant.
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            result = ShuffleMode.valueOf(saved);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so the restore scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE); // per-activity preferences
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to 0 when nothing was saved; it is called
     * after each adapter refresh.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE); // per-activity preferences
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);

            }
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the result stays
     * true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false, which blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * in progressWhenActionReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }

    /**
     * The deferred flag is cleared even without a menu item, so a later menu creation does not
     * show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through the
     * static setter, which must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628605003_dfdbc23acd_playlist.json");
        Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, which can be different
     * objects, then persists it; the toast appears only when a description is given.
     */
    private void setPlaylistMode(ShuffleMode mode, String modeDescription) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service's copy is updated as well so shuffle takes effect in the running playback
        // and not only in the list shown.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeDescription != null && modeDescription.length() > 0) {
            showToast(modeDescription);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service, the playlist and the saved REPEAT_MODE are
     * updated together, and the toast appears only when a description is given.
     */
    private void setRepeatMode(RepeatMode mode, String modeDescription) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeDescription != null && modeDescription.length() > 0) {
            showToast(modeDescription);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = -1;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String result = getString(nameId);
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position is valid, that the item is not a live stream, and that a ringtone is not being set
     * on a device without telephony. Each failure shows its own toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become a ringtone, so the message names the sound type
                    // that was refused.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // The service's result comes back through the SET_RINGTONE broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(Shoutcastradio_1628605003_dfdbc23acd.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, messageId, Toast.LENGTH_LONG).show();
                }
            } else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, messageId, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * permissionCode 1, 2 or 3 selects ringtone, notification or alarm, and ringtoneType carries
     * the playlist position. Both are stored first so the permission callbacks can resume. With
     * storage permission already granted, the matching setRingtoneFromItem call runs at once and
     * the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int permissionCode, int ringtoneType) {
        pendingRequestCode = permissionCode;
        pendingRingtoneType = ringtoneType;
        int hasPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms; otherwise
            // it is made directly, and the result reaches onRequestPermissionsResult under the
            // same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused as the request code so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1628605003_dfdbc23acd.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so later callbacks do not act on it.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            switch (permissionCode) {
                case 1:
                    // The position goes first and the type comes from the permission code; for
                    // example, code 2 with position 5 sets row 5 as the notification sound.
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the request, then asks whether to open the system page that lets this package write
     * settings. The user returns through onActivityResult with code 50, which checks again and
     * re-enters setRingtoneWithPermission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsPermission(int permissionCode, int ringtoneType) {
        pendingRequestCode = permissionCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this application's package, so the settings
                                // screen opens on its entry.
                                Uri uri = Uri.parse("package:" + "com.mivorio.dev513556.app519050");
                                intent.setData(uri);
                                startActivityForResult(intent, ACTIVITY_RESULT_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast instance is created lazily and reused, with its text replaced for each message;
     * null or empty messages are ignored.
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
     * Asks the playlist manager to read the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628605003_dfdbc23acd_playlist.json");
        // The callers pass one day, 86,400,000 ms, or 0 when a track info request is being
        // restored.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so the stream
     * lookup is skipped.
     */
    private boolean hasNewHtml(String fromHtml) {
        boolean result = fromHtml != null && !fromHtml.equals(lastBadHtml);
        return result;
    }

    void hideTrackInfoProgress() {
        pendingTask = null;
    }

    void resetTrackInfoState() {
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from a task callback off the main thread: the pending fields are cleared at
     * once and the dialog work is posted to the handler.
     */
    void prepareTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    // StreamInfo.empty() is compared by reference, so only that shared instance,
                    // or null, takes the title-only branch.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title is added after two line separators, for example
                        // "Station" then a blank line then "Song".
                        String metadataTitle = info.getSongTitle();
                        if (metadataTitle.length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + metadataTitle;
                        }
                        // A non-zero status selects the online string; the listener, peak, maximum
                        // and bitrate lines follow, one per line.
                        trackInfoShoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast +=
                                lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Without stream info the dialog shows only the title and description,
                        // because an empty shoutcast text hides that section in onPrepareDialog.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for these items, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the view and
                    // onSaveInstanceState keeps the dialog.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Applies the playlist received from the playlist manager to the audio service,
    // keeping the current track when the service is already playing the same list.
    private void syncPlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing happens. When the service has no playlist yet,
        // the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the one already shown, the new list keeps its
                // own index and only its playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other list is left alone and the method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one the service is
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // For example, a playing item that is no longer equal after a reload
                            // but keeps its URI and sits at row 2 of the new list gives index 2.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The new list replaces the service's list in every case that reaches here, with the
            // same player type 3 this activity uses elsewhere.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628605003_dfdbc23acd_activity_title);
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 for the toolbar color leaves the footer background unchanged; the accent is applied
     * either way, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout footer = (LinearLayout)findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    /**
     * With -1 the accent becomes the toolbar theme's text color, if that theme attribute resolves.
     * The secondary color is then derived from the same theme, falling back to the accent. Play,
     * pause and stop are tinted with SRC_IN and both footer texts take the accent.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * After the base class's delayed load, the content ad is loaded into the contentAdLayout
     * container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Every local receiver registered in onStart goes through this manager, so they only see
        // broadcasts sent inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1628605003_dfdbc23acd_activity_title);

        // The footer stub is swapped for the radio controls layout; with NO_ID the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View footer = stub.inflate(); // ViewStub protects against multiple inflation
            if (footer == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as their click listener here.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The seek bar is kept in a field because the progress runnable and the broadcast handlers
        // update it; onStop clears it and onStart looks it up again.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // The RecyclerView gets a vertical LinearLayoutManager, which saveScrollPosition and
        // restoreScrollPosition use later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = StationNames.getDefaultIndex(this);

        // Becomes true when an info lookup was in progress at recreation; a one-day-old saved
        // playlist is then not accepted, because the load uses max age 0.
        boolean shouldGetTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) shouldGetTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved footer title is shown again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The flag starts false; no branch of onCreate sets it to true.
        refreshPending = false;

        // When the manager is not already loading or expanding, the track arrays decide between
        // reading the saved playlist file and building the list here.
        if (!Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean hasTypes = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1628605003_dfdbc23acd_track_types,
                    R.array.Shoutcastradio_1628605003_dfdbc23acd_track_files);
            playlistExpandable = hasTypes;
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, and fits in an int before
                // widening to long.
                long maxAge = shouldGetTrackInfo || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylistFile(maxAge);
            } else {
                // The built playlist takes its name, four track arrays, AUTOMATIC source, saved
                // shuffle mode, repeat OFF and this class as owner; expandPlaylist uses the same
                // settings.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628605003_dfdbc23acd/radio_playlist_92";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1628605003_dfdbc23acd_track_files,
                        R.array.Shoutcastradio_1628605003_dfdbc23acd_track_titles,
                        R.array.Shoutcastradio_1628605003_dfdbc23acd_track_descriptions,
                        R.array.Shoutcastradio_1628605003_dfdbc23acd_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // The adapter is created right away because no manager broadcast will arrive for a
                // list built in place.
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags from the arrays,
            // whereas a recreation keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1628605003_dfdbc23acd_track_types,
                        R.array.Shoutcastradio_1628605003_dfdbc23acd_track_files);
            }
            // An expansion already running shows refresh progress; if the menu does not exist yet,
            // it is deferred.
            if (Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.isExpanding(this)) {
                // Start progress indicator since we have a load going on
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColor(-1); // -1 means "get the default from theme resources"
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play pushes the whole playlist to the service and starts at the playlist's current
            // index, or 0 without a playlist; with no bound service the tap does nothing.
            if (viewId == R.id.play) {
                // Hitting play causes all the playlist and player settings to be
                // be applied to the service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int startingTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Shoutcastradio_1628605003_dfdbc23acd.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", startingTrack);
                    // Player type 3 goes into the intent as well, matching the playerType field
                    // set on the service just above.
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3 /*ordinal*/);
                    startService(intent);
                    String analyticsCategoryName = getAnalyticsEventName();
                    String analyticsActivityName = getActivityTitleForAnalytics();
                    // The event is logged with fixed strings, not the two values computed just
                    // before.
                    Analytics.logEvent("Radio",
                            "Play", "Shoutcastradio_1628605003_dfdbc23acd");
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop send their actions to whatever the service is playing, without
                // checking that it is this list.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Shoutcastradio_1628605003_dfdbc23acd.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Shoutcastradio_1628605003_dfdbc23acd.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service only while it is playing this list; otherwise
                // they move the playlist's own cursor and redraw the rows.
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Shoutcastradio_1628605003_dfdbc23acd.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Shoutcastradio_1628605003_dfdbc23acd.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so a saved preference decides the current
                // state even before a playlist exists.
                ShuffleMode newMode = getPlaylistMode() == ShuffleMode.SEQUENTIAL
                        ? ShuffleMode.SHUFFLE
                        : ShuffleMode.SEQUENTIAL;
                String message;
                if (newMode == ShuffleMode.SHUFFLE) {
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, message);
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here; super still receives every result after
        // the switch.
        switch (requestCode) {
            case ACTIVITY_RESULT_MANAGE_WRITE_SETTINGS:
                // If permission was granted, a request that is still pending is retried, which now
                // passes canWriteSettings; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item stays in the action bar with a share icon; otherwise
        // it is removed from the menu.
        if (shareInMenu) {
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

        // The refresh item is kept only for expandable playlists, and progress requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Going to the current track only shows a no-current-track toast here.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before expanding so the reloaded list can return to the
            // same row.
            case R.id.refresh:
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                String analyticsCategoryName = getAnalyticsEventName();
                String analyticsActivityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Refresh", "Shoutcastradio_1628605003_dfdbc23acd");
                break;


            // The shuffle choices leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            // The repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                handled = true;
                String message = "";
                // Share text from the service: its title wrapped in listening_to, unless it is
                // empty or equals the no_track string, followed by the URI when shareable. For
                // example, title "Jazz" and shareable URI "u" give listening_to("Jazz") + " u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (message.length() > 0) message += " ";
                            message += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a current service track, the playlist's current row supplies the
                    // text through getNowPlayingText.
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the station name looked up by
                // themeColor.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            // Stop from the menu behaves like the footer stop button.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

        }

        // Anything not handled above goes to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Creates the adapter the first time, with this activity as both listeners, and later only
     * swaps its playlist. It then restores the scroll position and handles a pending autoplay or
     * refresh play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return; // too soon

        // Passing the activity twice registers it as the item click listener and as the context
        // menu listener.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1628605003_dfdbc23acd);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // The autoplay track is played if the service has a current track, or if it is
                // paused on a different list; the index is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean play = false;
                    if (audioService.hasCurrentTrack()) {
                        play = true;
                    } else if (audioService.isPaused() && !isSame) {
                        play = true;
                    }
                    if (play) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (refreshPending) {
                    // A pending refresh plays track 0 under the same two conditions.
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean play = false;
                    if (audioService.hasCurrentTrack()) {
                        play = true;
                    } else if (audioService.isPaused() && !isSame) {
                        play = true;
                    }
                    if (play) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending there is nothing to clear, so the method returns early.
                    return;
                }
                // Reached only after a pending autoplay or refresh was handled; without a bound
                // service these values stay set for onServiceConnected.
                refreshPending = false;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already pending or complete; onServiceConnected then
        // does the playlist handover.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START",
                    null, this, AudioService.class);
            // The START intent used for binding carries player type 3, the value used throughout
            // this activity.
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3 /*ordinal*/);
            bindService(intent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind stays false and is
            // tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and clears it, giving one registration per start/stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            // The DEFAULT category is added to each filter, together with the actions listed.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop cleared the seek bar reference, so it is looked up again before the footer
        // update.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        updateNowPlayingUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on restart: an expansion that has finished is run
     * again, and a saved playlist is reloaded if it is under one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms, the same one-day limit onCreate uses.
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylistFile(maxAge);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so a later restore returns to the same row.
        saveScrollPosition();
        retaining = false;
    }

    /**
     * Tears down in order: save the playlist, cancel cache sync, unbind the audio and cache
     * services, unregister the three receivers, stop the progress loop and blinking, then clear
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.isSavingOrExpanding(this)) {
                // Do this before unbinding so we can get playlist synced
                savePlaylist();
            }
        }

        // cancel(true) also interrupts the background thread; the loop in doInBackground stops at
        // its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if only the bind request is pending, which releases a connection that has
        // not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if ((this.audioServiceReceiver != null)) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ((this.setRingtoneReceiver != null)) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ((this.playlistManagerReceiver != null)) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Removes the one-second progress loop so it does not run while the activity is stopped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();
        // Clearing both views forces updateNowPlayingUi to set the title again and onStart to look
        // the seek bar up on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any running info task before super so its callback finds no pending task or item.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The progress dialog is indeterminate, and its cancel handler stops the lookup.
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running; it clears both pending
                        // fields and removes the dialog so the next showDialog builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG:
                // The real content of this dialog is dynamic, so there is
                // a call in onPrepareDialog() to set the text from local
                // variables.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancelling clears the flag, so it
                                // is not restored after recreation.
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

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // The pending item is saved only while a lookup is in progress; onCreate then sets it
        // again and the lookup restarts.
        if (pendingItem != null) out.putParcelable("GettingTrackInfo", pendingItem);
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saves the footer title so onCreate can show it before the service reports anything.
        out.putString("StatusText", statusText);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills the dialog only while it is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView textView1 = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView1 != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : (getString(R.string.track_has_no_title));
                        textView1.setText(text);
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description each show heading, divider
                    // and text together only when their text is non-empty, and hide all three
                    // otherwise.
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // The scroll offset is reapplied only when a description is shown, after
                    // posting so the layout has been done first.
                    boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // restore the scroll position once the layout is done
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // The info lookup starts here, each time the progress dialog is prepared, for the
                // item stored in pendingItem.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream gets a StreamInfoTask only when its URI differs from
                        // lastBadHtml; otherwise empty info is shown at once.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            // The listener is given this activity and the item, and the results
                            // come back through prepareTrackInfo.
                            final StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1628605003_dfdbc23acd_DownloadListener(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            prepareTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Other items use a TrackInfoCallback: assets are read from a file
                        // descriptor, and any other URI is fetched remotely.
                        pendingItem = item;
                        final TrackInfoCallback listener = new Shoutcastradio_1628605003_dfdbc23acd_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String baseUri = item.uri;
                                // The asset path is the playlist folder plus the URI, or the
                                // default audio folder without a playlist; for example, folder
                                // "audio" and URI "a.mp3" give "audio/a.mp3", and an empty folder
                                // leaves the URI as it is.
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    baseUri = folder + "/" + baseUri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(baseUri);
                                task.execute(fd);
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a dialog with only the description is posted in place of the
                                // lookup result.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            trackInfoTitle = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote items are looked up by URI, and the task is kept in
                            // pendingTask so it can be cancelled.
                            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after the lookup was cancelled, the
                    // progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack, which looks the
        // item up through the adapter.
        if (position < 0) return;
        playTrack(position);
        String analyticsCategoryName = getAnalyticsEventName();
        String analyticsActivityName = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio",
                "Play", "Shoutcastradio_1628605003_dfdbc23acd");
    }

    /**
     * Each menu entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info and is offered only when the row has an item; groups 1 to
                // 4 are ringtone, notification, alarm and share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The item id is the row position; -1 skips every action and leaves the item to super.
        int index = menuItem.getItemId();
        if (index != -1) {
            int contextMenuId = menuItem.getGroupId();
            handled = true;
            switch (contextMenuId) {
                case 1: // set ringtone
                    if (ringtoneAllowed) {
                        // Without write-settings access, the settings screen is requested first;
                        // the storage permission comes afterwards, through onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share item
                    if (shareAllowed) {
                        String message = "";
                        AudioItem audioItem = null;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                message = getNowPlayingText(audioItem);
                                // A row with no share text falls back to the station name, as the
                                // share menu does.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                int messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int messageId = R.string.error_no_playlist;
                            Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // item info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Setting pendingItem before showDialog is what makes onPrepareDialog
                            // start the lookup for this row.
                            pendingItem = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Download then play: a play intent for this row goes to the cache service as a
                // PendingIntent to fire once the download finishes. Only downloadable items that
                // are not live streams qualify.
                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a separate RequestCodes.next() code, so the
                            // play and load intents are not treated as the same PendingIntent.
                            int notificationCode = RequestCodes.next();
                            Playlist notificationPlaylist = playlist;
                            String notificationTitle = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                    null, Shoutcastradio_1628605003_dfdbc23acd.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (notificationPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", notificationPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.getActionPrefix());
                            if (notificationTitle != null && !notificationTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", notificationTitle);
                            }
                            // A PendingIntent that reloads the saved playlist file travels inside
                            // the play intent.
                            Intent loadIntent = Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.createLoadIntent(
                                    Shoutcastradio_1628605003_dfdbc23acd.this, "Shoutcastradio_1628605003_dfdbc23acd_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, notificationCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false,
                                            true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                String analyticsCategoryName = getAnalyticsEventName();
                                String analyticsActivityName = getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio",
                                        "Play", "Shoutcastradio_1628605003_dfdbc23acd");
                            } else {
                                int messageId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(Shoutcastradio_1628605003_dfdbc23acd.this, messageId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Queues a download for the row, under the same downloadable and
                            // not-live rule, directly or through a DOWNLOAD intent with AUTOPLAY
                            // false.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it this choice does
                // nothing.
                case 13: // stop download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // play
                    playTrack(index);
                    String analyticsCategoryName = getAnalyticsEventName();
                    String analyticsActivityName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio",
                            "Play", "Shoutcastradio_1628605003_dfdbc23acd");
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: // clear the cached item, stopping playback first if it is the current track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // On the current track, playback is stopped before the stored progress is
                        // reset to 0. For other rows only the progress is reset, and only with a
                        // bound cache service. The rows are redrawn when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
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
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // not bound.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups are left to super.
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 match the permission codes. pendingRingtoneType supplies
                // the row position, and a grant in the first result sets the matching sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // The pending pair is cleared after every result, including those passed to super.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Sends the manager an empty playlist with the same name and settings that onCreate uses,
     * together with the four track array ids, so the manager fills and saves it; the result comes
     * back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628605003_dfdbc23acd/radio_playlist_92";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The shell playlist must be set before the service starts, because the manager reads it
        // through the static getter.
        Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1628605003_dfdbc23acd_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1628605003_dfdbc23acd_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1628605003_dfdbc23acd_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1628605003_dfdbc23acd_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1628605003_dfdbc23acd_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns audio service broadcasts into footer updates, but only while the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (!isPlaybackOfPlaylist()) {
                // If the audio service is playing something other than the currently
                // viewed list, the view is not updated.
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or does not name a PlaybackState.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // On stop: progress to zero, play button shown, blinking stopped, and the
                    // title cleared unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // While preparing, the pause button already shows and progress is zeroed
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pause shows the play button and makes the time text blink until the next
                    // state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after each state change so per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra, 0 when absent, moves the seek bar if there is one and
                // is shown as formatted time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. While the service is stopped, any
                // other text is replaced by an empty title unless the title already shows
                // no_track.
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the footer title.
                String error = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Both ringtone results are received here and neither changes anything in this activity.
     */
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
     * Applies playlists sent back by the manager: loaded and expanded lists replace the one shown,
     * a missing file triggers an expansion, and an expansion error hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the one shown until now, so the new list should follow it there.
                boolean hadTrack = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // Each load reads the saved repeat mode, else OFF, and the playlist mode again.
                RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                // The saved shuffle mode is applied together with the saved repeat mode read just
                // above.
                ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedList =
                        Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Syncing first keeps the service's current track. The adapter is then
                    // repointed, and the list is saved again with the modes just applied.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // Hands the new list over even when syncPlaylist returned early because the
                    // service's list no longer matched.
                    if (hadTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Resumes blinking when the service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlaybackOfPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that could not be loaded is rebuilt by expanding from the track
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hadTrack = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode playlistMode = getPlaylistMode();
                // Like PLAYLIST_LOADED, except that the manager saves the list itself, since
                // expandPlaylist asked it to save after expanding.
                Playlist expandedPlaylist = Shoutcastradio_1628605003_dfdbc23acd_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (hadTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628605003_dfdbc23acd.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
                // hiding the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background check that brings cache entries into line with the files on disk and with what
     * the audio service is playing. It returns whether anything changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the playlist and both services through it.
         */
        Shoutcastradio_1628605003_dfdbc23acd activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean isChanged = false;

            // References are taken once at the start, so changes made on the UI thread do not
            // switch objects in the middle of the loop.
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cache = activity.audioCacheService;
            if (currentPlaylist != null && cache != null) {
                // Queued downloads are queued again only when NetworkState.isConnected() returns
                // true.
                boolean isMobile = NetworkState.isConnected();
                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean isPlaylistPlayingAudioService = currentPlaylist.isSamePlaylist(
                            service.getPlaylist());
                    // When the service plays another list, an empty item is used, so no row
                    // matches the playing item.
                    AudioItem nowPlayingAudioItem = isPlaylistPlayingAudioService ? service.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled each time, so a cancel from onStop ends it
                    // early.
                    for (int i = 0, count = currentPlaylist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isPlayingAudioServiceItem = item.matches(nowPlayingAudioItem);
                            if (cache.contains(path)) {
                                CacheItem existingCacheItem = cache.getCacheItem(path);
                                // An entry marked cached stays cached only if its file name is
                                // non-empty and the file exists in the cache path.
                                if (existingCacheItem.cached) {
                                    // An entry marked as cached stays cached only with a non-empty
                                    // file name whose file exists.
                                    boolean cachedMediaIsFile =
                                            cache != null &&
                                                    existingCacheItem.fileName != null &&
                                                    existingCacheItem.fileName.length() > 0 &&
                                                    new File(cache
                                                            .getCachePath(existingCacheItem.fileName)).exists();
                                    if (!cachedMediaIsFile) {
                                        // marked cached, but the file is no longer there
                                        cache.setCached(path, false);
                                        isChanged = true;
                                    }
                                } else if (existingCacheItem.state == CacheState.DOWNLOADED) {
                                    // A downloaded entry becomes cached if its file exists, and
                                    // goes back to NONE otherwise; either way the rows need
                                    // redrawing.
                                    boolean downloadedMediaIsFile =
                                            cache != null &&
                                                    existingCacheItem.fileName != null &&
                                                    existingCacheItem.fileName.length() > 0 &&
                                                    new File(cache
                                                            .getCachePath(existingCacheItem.fileName)).exists();
                                    if (downloadedMediaIsFile) {
                                        cache.setCached(path, true);
                                    } else {
                                        // Downloaded but now we can't find the media file, mark as none
                                        cache.setState(path, CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                CacheState existingState = existingCacheItem.state;
                                // Queued entries for downloadable items that are not live streams
                                // are queued again with the cache service.
                                if (isMobile && existingState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if (existingState == CacheState.PLAYING || existingState == CacheState.STREAMING) {
                                    // An entry left as PLAYING or STREAMING for a row the service
                                    // is not playing from this list is moved to STOPPED.
                                    if (!isPlaylistPlayingAudioService || !isPlayingAudioServiceItem) {
                                        // The audio service isn't playing this item, go to stopped.
                                        cache.setState(path, CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The row the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the service's state; a service doing neither leaves the entry
                            // as it is.
                            if (isPlaylistPlayingAudioService && isPlayingAudioServiceItem) {
                                CacheState newState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else if (service.isPaused()) {
                                    newState = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cache.setState(path, newState);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached and downloaded file checks
                    // run, and no playback states change.
                    for (int i = 0, count = currentPlaylist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (cache.contains(path)) {
                                CacheItem existingCacheItem = cache.getCacheItem(path);
                                if (existingCacheItem.cached) {
                                    boolean cachedMediaIsFile =
                                            cache != null &&
                                                    existingCacheItem.fileName != null &&
                                                    existingCacheItem.fileName.length() > 0 &&
                                                    new File(cache
                                                            .getCachePath(existingCacheItem.fileName)).exists();
                                    if (!cachedMediaIsFile) {
                                        // marked cached, but the file is no longer there
                                        cache.setCached(path, false);
                                        isChanged = true;
                                    }
                                } else if (existingCacheItem.state == CacheState.DOWNLOADED) {
                                    boolean downloadedMediaIsFile =
                                            cache != null &&
                                                    existingCacheItem.fileName != null &&
                                                    existingCacheItem.fileName.length() > 0 &&
                                                    new File(cache
                                                            .getCachePath(existingCacheItem.fileName)).exists();
                                    if (downloadedMediaIsFile) {
                                        cache.setCached(path, true);
                                    } else {
                                        // Downloaded but now we can't find the media file, mark as none
                                        cache.setState(path, CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            Boolean result = isChanged;
            return result;
        }

        /**
         * Runs on the main thread; a cancelled task does not touch the views, and otherwise the
         * rows are redrawn only when something changed.
         */
        @Override
        protected void onPostExecute(Object o) {
            if (!isCancelled()) {
                boolean isChanged = (Boolean)o;
                if (isChanged) {
                    // refresh playlist
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
