/*
 * Shows one radio station's playlist in a RecyclerView and drives a bound AudioService through
 * start intents, while AudioCacheService tracks downloads and cache state for the same items.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Radio263442_PlaylistManager to load or expand it; the result comes back as a local broadcast
 * that PlaylistManagerReceiver installs in the playlist field and hands to the service. onStart
 * binds both services and registers three local receivers, and onStop undoes all of it, so service
 * and broadcast handling only happen between those two calls. AudioServiceReceiver keeps the
 * title, time, seek bar and play/pause buttons in step with the service, but only while the
 * service is playing this screen's playlist. Shuffle and repeat modes persist in a named
 * SharedPreferences file, and long-press menus lead to ringtone setting (behind a two-step
 * permission flow), sharing, cache actions and a track info dialog.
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
import android.content.res.Resources;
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

public class Radio263442 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; the share actions use
     * it to name the station when no track text can be built.
     */
    int stationId = -1;

    /**
     * Scroll offset of the track info dialog's ScrollView; onSaveInstanceState captures it and
     * onPrepareDialog posts a scrollTo with it once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; fillTrackInfo writes them, and they are
     * saved to and restored from the instance bundle so a recreated screen can show the dialog
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching; it is non-null only while a request is pending,
     * and onSaveInstanceState saves it so a recreated screen knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be on screen; the OK button and cancel clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Written by TrackDownloadListener.onError and compared with an item uri by hasNewHtml;
     * volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds the boolean returned by bindService in onStart, so a failed bind leaves it false and
     * the next onStart tries again.
     */
    private boolean cacheServiceBound;
    /**
     * Read from PodcastPreferences in onStart; the intents in this class pass player type 3
     * directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStop unbinds when either is set, so a bind whose connection has
     * not yet arrived is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * autoPlayTrack is the "AutoPlayTrack" extra of a fresh launch; it and autoPlayPending are
     * consumed by the first of onServiceConnected or refreshList that finds both a playlist and a
     * service, and then reset.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * progressWhenReady records a refresh animation asked for before that menu item existed.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * Set from Playlist.isExpandable; when true the playlist comes from the manager service and
     * onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * The context menu adds ringtone, notification and alarm entries only when these flags are
     * true, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuAllowed = true;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager broadcastManager;

    /**
     * Last text given to setTitleText, kept even when the title view is missing; the receivers
     * compare it with R.string.no_track so a "no track" message is not blanked, and it survives in
     * the instance bundle.
     */
    private String statusText;
    /**
     * Each blinker tick applies timeVisible to the time view and then flips it, so the view
     * alternates between visible and invisible on every run.
     */
    private boolean timeVisible = false;
    private TrackInfoHolder trackInfoHolder;
    private TextView currentTimeView;
    private final Handler handler = new Handler();
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ?
                        View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Example: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)". Without
     * the artist it gives "Song (B, 1999)", and with no extras just "Song". A remote item gets " "
     * plus its uri appended. An untitled item uses its uri alone. A non-empty result is wrapped in
     * R.string.listening_to; otherwise, as for a null item, it is empty.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * already on screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColor, which onCreate calls with -1 and onToolbarSwatchReady
     * calls with the swatch accent color.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * permissionRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingRingtoneType holds the playlist position passed from onContextItemSelected; both
     * return to -1 when the request is finished, refused or cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Null or empty messages are ignored; the toast is made once with empty text and then only its
     * text is changed before each show.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With -1 the color comes from the text color of the toolbar_theme attribute's theme; if that
     * attribute resolves to 0, toolbarColor keeps its previous value. Any other value is used as
     * given. SRC_IN tinting colors the play, pause and stop icon shapes, and the title and time
     * texts get the same color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        // The accent starts equal to the toolbar color and is replaced by the theme's accent only
        // when a toolbar theme exists, with toolbarColor passed along as the fallback.
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named file, not the activity's own getPreferences file, holds PLAYLIST_MODE and
     * REPEAT_MODE; list position and player state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        String prefsKey = "com.mivorio.dev513556.app519050.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsKey, MODE_PRIVATE);
        return prefs;
    }

    /**
     * A stored PLAYLIST_MODE wins, and valueOf throws if the stored name is not a ShuffleMode
     * constant. Without one, the screen's playlist, then the service, then SEQUENTIAL supply the
     * mode; for example nothing stored, playlist null and service unbound gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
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
     * The mode goes to the screen's playlist and to the service's playlist, which may be the same
     * object after onServiceConnected adopts it, and is then committed synchronously so
     * getPlaybackOrder reads it next time. A null mode throws at mode.name().
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by writing its
     * playlist's field; the value is persisted under REPEAT_MODE, which PlaylistManagerReceiver
     * reads on every load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Handles the service's local broadcasts, registered in onStart; every action is ignored
     * unless the service's playlist is this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On stop the seek bar and time go back to zero, and the title is blanked
                    // unless it is showing the R.string.no_track text, so that message stays
                    // visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the pause button at once and resets the seek bar and time to
                    // "0:00", since the new track has no position yet.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Redrawing every row lets the adapter show the new playback state on the current
                // row; recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 and is both the seek bar progress and
                    // the input to TimeFormatter.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the "no track" string; when the service is stopped, non-empty
                // text is replaced by "" unless the title already shows the "no track" string.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Carries the service's current track over to a reloaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without both a service and a new list; with a service that has no
        // playlist, newList is still handed over.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list matches the screen's previous playlist, the index is left
                // as newList has it; when it matches neither that nor newList, the method returns
                // and the service keeps its own list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's index is trusted only if the item at it is the service's
                    // current item; otherwise the current item is found in newList by item and
                    // then by uri. Example: service index 4 holding a different item, current item
                    // at 2 in newList, gives 2.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's own current index untouched.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives Radio263442_PlaylistManager results; the new playlist is read from the manager's
     * static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or plays the old one, so it still counts as this screen's list after
                // reloading.
                boolean currentPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every load or expand takes the stored REPEAT_MODE, else OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // A null result from the manager leaves the current playlist and list unchanged.
                Playlist newList = Radio263442_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // refreshList runs before savePlaylist so any pending autoplay starts from the
                    // new list; savePlaylist then publishes this instance to the manager and
                    // writes it to the JSON file.
                    refreshList();
                    savePlaylist();
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // After a load, a paused service keeps the time text still instead of
                    // blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as after a load, minus the save, since expandPlaylist already
                // asks the manager to save after expanding; the refresh animation stops whether or
                // not a list arrived.
                boolean currentPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newList = Radio263442_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING acts, stopping the
                // refresh animation started by expandPlaylist.
                String statusText = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * requestCode 1, 2 or 3 picks ringtone, notification or alarm and type is the playlist
     * position; both are stored so a later permission result can finish the job. With the storage
     * permission already granted the sound is set at once, e.g. (2, 5) calls setRingtone(5,
     * TYPE_NOTIFICATION). Otherwise a rationale dialog or the system request runs, and
     * onRequestPermissionsResult completes it.
     */
    private void saveSoundWithPermission(int requestCode, int type) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, android.Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode so
                                // onRequestPermissionsResult can map the answer back to a ringtone
                                // type.
                                ActivityCompat.requestPermissions(Radio263442.this, new String[]
                                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Only codes 1 to 3 do anything; the pending state is cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult then rechecks the setting and continues into saveSoundWithPermission with
     * the stored code and position.
     */
    private void requestWriteSettingsPermission(int permRequestCode, final int index) {
        permissionRequestCode = permRequestCode;
        pendingRingtoneType = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, 50);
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; neither branch
     * takes any action.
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
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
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
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }

        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, not a
     * live stream, and for the ringtone type a telephony-capable device. Only when all pass does
     * SetRingtoneService receive the item, the playlist folder and the type; each failure shows a
     * long toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = null;
                if (list.isValidIndex(position)) {
                    item = list.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    String error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On connect the title and time are refreshed, the screen and service agree on one playlist,
     * and any autoplay left from onCreate runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            // If the service already holds a non-empty list for this same playlist, the screen
            // adopts the service's instance so both share one object; if the service's list is
            // empty or missing, it receives this screen's list. A non-empty list for another
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track wins over the pending flag; both are cleared so a later
                // reconnect does not replay.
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
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Sets the playlist index, hands the list to the service and starts a play intent with
     * TRACK_INDEX; nothing is sent unless the adapter returns an item and the service is bound.
     * Clearing trackTitleView makes updateNowPlaying rewrite the title, since it only does so
     * while that reference is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                i.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                startService(i);
                trackTitleView = null;
                // When the connection is not up, the play intent is also used to bind, so
                // onServiceConnected will run the usual setup.
                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(i, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * On connect the cache switches to the shared cache file, merges this station's file into it,
     * and then runs CacheSyncTask; the task needs cacheService to be set first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Radio263442_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio263442.this;
            cacheTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears trackInfoHolder along with the bound flag.
            trackInfoHolder = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only acts while the service plays this playlist. A position of -1 shows "0:00", and while
     * playing the one-second progress loop is restarted, its pending run removed first so only one
     * loop is queued.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlayingCurrentPlaylist() ? audioService : null;
        }
    };
    /**
     * Refreshes position once and reposts itself every 1000 ms only while the service is playing,
     * so the loop ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service plays this playlist. For example true while the service plays another station gives
     * the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is not found, so onSaveInstanceState still saves
     * it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up once and cached; the blinker and progress loop use the same
     * reference.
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
     * Negative positions, such as a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263442");
    }

    /**
     * Each entry carries the playlist position as its item id and the action as its group id,
     * which onContextItemSelected decodes; the track info entry (group 6) appears only when the
     * item is non-null.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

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
    }

    /**
     * Item id is the playlist position and group id the action; id -1 and unknown groups fall
     * through to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // For groups 1 to 3, without write-settings access the settings screen is
                // requested first; otherwise it goes straight to the storage permission step.
                // Example: group 3 at position 7 with access calls saveSoundWithPermission(3, 7).
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: {
                    Intent share = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // An item with no title or uri yields empty text, so the station
                                // name is shared instead.
                                String shareString = buildShareText(selectedItem);
                                if (shareString.length() == 0) {
                                    int id = stationId;
                                    String stationName = StationNames.getName(this, id);
                                    shareString = getString(R.string.listening_to, stationName);
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Dialog 3 is the progress dialog; onPrepareDialog reads trackInfoItem
                            // to choose and start the info task.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Only downloadable items that are not live streams can be downloaded
                            // and played.
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // The play intent and the playlist load intent take separate codes
                                // from RequestCodes.next, so the two PendingIntents stay distinct
                                // and neither replaces the other.
                                final int requestCode = RequestCodes.next();
                                Playlist list = playlist;
                                String track = selectedItem.title;
                                // The play intent carries everything the service needs to play
                                // without this screen: index, player type 3, playlist id, the
                                // manager's action prefix, title, and a PendingIntent that loads
                                // the saved playlist JSON.
                                Intent i = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null,
                                        this, AudioService.class);
                                i.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                                i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                                if (list != null) {
                                    i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", list.id);
                                }
                                String actionPrefix = Radio263442_PlaylistManager.getActionPrefix();
                                i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                                if (track != null && !track.isEmpty()) {
                                    i.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", track);
                                }
                                Intent loadIntent = Radio263442_PlaylistManager.createLoadIntent(this,
                                        "Radio263442_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0);
                                i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, i, 0);
                                if (pendingIntent != null) {
                                    // With a bound cache service the download is started directly
                                    // with autoplay; otherwise AudioCacheService is started with a
                                    // DOWNLOAD intent carrying the same PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        Intent download = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                                selectedItem.uri);
                                        download.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                        download.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(download);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio263442");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Queues a download without autoplay, either through the bound
                                // cache service or by starting it with AUTOPLAY false.
                                Intent download = null;
                                if (cacheService == null) {
                                    download = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                            selectedItem.uri);
                                    download.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                } else {
                                    cacheService.queueDownload(selectedItem.uri);
                                }
                                if (download != null) {
                                    startService(download);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one nothing is sent.
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263442");
                    break;
                case 16:
                    // Pause is sent only when the long-pressed row is the current item of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // If the row is the service's current item, playback stops before its
                        // saved progress goes to 0; other rows only reset progress, and only with
                        // a bound cache service.
                        boolean reset = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (reset) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        String deleteUri = null;
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            deleteUri = selectedItem.uri;

                            Intent delete = null;
                            // Without a bound cache service the delete goes through a started
                            // DELETE intent instead.
                            if (cacheService == null) {
                                delete = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
                                        selectedItem.uri);
                            } else {
                                cacheService.delete(deleteUri);
                            }
                            if (delete != null) {
                                startService(delete);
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
     * Dispatches the bottom controls by view id; play, pause and stop do nothing until the service
     * is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Play starts from the playlist's current index, or 0 without a playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    i.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263442");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, previous and next only move this playlist's
                // own index and redraw, so the highlighted row changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                        playlist.next(reason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored order, not only on
                // the playlist's field.
                Playlist.ShuffleMode newMode = getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String msg = null;
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_off);
                } else {
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                setShuffleMode(newMode, msg);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each; a missing playlist or mode counts as OFF, so the first tap gives
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. Autoplay runs only when both a playlist and a service exist; otherwise the
     * flags stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_radio263442;
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, rowLayout));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The track plays when the service is stopped, or paused on a playlist that is not
                // this one; a service paused on this list keeps its place. autoPlayTrack is
                // cleared either way.
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // The pending flag plays the first track under the same service-state test.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playlistChanged)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads listIndex from the activity's own preferences, defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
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

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Publishes an empty playlist shell with this station's name and modes to the manager before
     * starting EXPAND, and passes the resource arrays to fill it; the expanded list arrives
     * through PLAYLIST_EXPANDED and is saved afterwards.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio263442_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio263442/radio_playlist_54";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist expandedList = builder.build();
        Radio263442_PlaylistManager.setCurrentPlaylist(expandedList);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263442_track_files);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263442_track_titles);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263442_track_descriptions);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263442_track_types);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263442_playlist.json");
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshAnimation();
    }

    /**
     * expirationMillis is the MAX_AGE_MILLISECS extra; onCreate passes 86400000, that is 24 x 60 x
     * 60 x 1000 ms, or 0 when a track info dialog is being restored.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent i = new Intent("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.action.LOAD", null,
                this, Radio263442_PlaylistManager.class);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263442_playlist.json");
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(i);
    }

    /**
     * When the refresh item does not exist yet, progressWhenReady is set so onCreateOptionsMenu
     * starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The manager saves its static current playlist, so this screen's instance is published just
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.action.SAVE", null,
                this, Radio263442_PlaylistManager.class);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263442_playlist.json");
        Radio263442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        String[] classes = r.getStringArray(R.array.activity_000_classes);
        return classes;
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel also
     * cancels the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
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
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing dialog 3 discards it, so the next showDialog(3) creates it
                            // afresh.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section's heading, divider line and text are shown together only when its
                // value is non-empty and hidden together otherwise; an empty title shows
                // R.string.track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it applies after the dialog lays out its
                                // text.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem selectedItem = trackInfoItem;
                if (selectedItem != null) {
                    // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which
                    // case the dialog opens at once with empty stream info; other items use
                    // AssetInfoTask for assets and RemoteTrackInfoTask for everything else.
                    if (selectedItem.type.isLiveStream()) {
                        if (hasNewHtml(selectedItem.uri)) {
                            trackInfoItem = selectedItem;
                            StreamInfoTask.DownloadListener resultListener = new TrackDownloadListener(this, selectedItem);
                            StreamInfoTask task = new StreamInfoTask(resultListener);
                            trackInfoTask = task;
                            String[] args = new String[]{selectedItem.uri};
                            task.execute(args);
                        } else {
                            showTrackInfo(selectedItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = selectedItem;
                        TrackInfoCallback trackInfoListener = new TrackInfoResultListener(this, selectedItem);
                        if (selectedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = task;
                            try {
                                String assetFilename = selectedItem.uri;
                                // Asset paths join the playlist folder and the uri: folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3", and an empty folder leaves
                                // "a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFilename = assetFolder + "/" + assetFilename;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetFilename);
                                AssetFileDescriptor[] args = new AssetFileDescriptor[]{descriptor};
                                task.execute(args);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the info dialog still appears
                                // with the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(selectedItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener);
                            trackInfoTask = task;
                            String[] args = new String[]{selectedItem.uri};
                            task.execute(args);
                        }
                    }
                } else {
                    // Without an item, dialog 3 is dismissed by a posted removal, which runs after
                    // the current prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen from requestWriteSettingsPermission; with access
        // now granted and a request pending, the storage permission step runs next, otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    saveSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These three helpers clear the running task, clear the requested item, and reset the dialog's
     * scroll offset.
     */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    void resetTrackInfoState() {
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The stream info listener of this screen (the same as the shared TrackDownloadListener of
     * another station, which takes that name): hands the info to showTrackInfo and keeps the
     * returned HTML of an unreadable status page in lastBadHtml.
     */
    static final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
        final Radio263442 radio;
        final AudioItem item;

        TrackDownloadListener(Radio263442 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int errorId) {
            // Only error ids -3 and -1 record the returned html.
            if (errorId == -3 || errorId == -1) {
                radio.lastBadHtml = html;
            }
        }
    }

    /**
     * Clears the pending request at once, then posts to the handler so the progress dialog is
     * removed, the values filled and dialog 2 shown from the thread that created the handler, with
     * the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shortDesc;
        // StreamInfo.empty() is compared by reference and treated like null: only the item's title
        // and description appear, with no stream status.
        if (info != null && info != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A song title is appended after a blank line: title "Station" and song "Tune" give
            // "Station", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
            // A non-zero status reads as online; listener counts and bitrate follow on separate
            // lines using the device's line separator.
            shortDesc = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSep
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSep
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shortDesc = "";
        }

        trackInfoShoutcast = shortDesc;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for results filled this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * One checker is shared by all instances; isParentReachable asks it with "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache states in line with the stored files and the playing track.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Radio263442 activity;

        @Override
        protected void onPostExecute(Object value) {
            // The list is redrawn only if the task was not cancelled and some cache state changed.
            Boolean refreshList = (Boolean) value;
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshList = false;
            Playlist list = activity.playlist;
            final AudioCacheService cache = activity.cacheService;

            if (list != null && cache != null) {
                // Network state is read once for the whole pass.
                boolean networkAvailable = NetworkState.isConnected();

                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean playlistPlaying = list.isSamePlaylist(service.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item in the matches test.
                    AudioItem currentItem = playlistPlaying ? service.getCurrentItem() : AudioItem.empty();

                    refreshList = false;
                    int count = list.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) break;
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (cache.contains(uri)) {
                                CacheItem cached = cache.getCacheItem(uri);
                                // A downloaded but unkept entry is kept only with a non-empty file
                                // name whose file exists; otherwise it is reset to NONE. A kept entry loses keep under the same test.
                                if (!cached.cached) {
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = cache != null &&
                                                cached.fileName != null &&
                                                cached.fileName.length() > 0 &&
                                                new File(cache.getCachePath(cached.fileName)).exists();
                                        if (available) {
                                            cache.setCached(uri, true);
                                        } else {
                                            cache.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        refreshList = true;
                                    }
                                } else {
                                    boolean available = cache != null &&
                                            cached.fileName != null &&
                                            cached.fileName.length() > 0 &&
                                            new File(cache.getCachePath(cached.fileName)).exists();
                                    if (!available) {
                                        cache.setCached(uri, false);
                                        refreshList = true;
                                    }
                                }
                                // state was read before any setState call in this pass, so the
                                // checks below see the entry's state as it was when fetched.
                                CacheItem.CacheState state = cached.state;
                                // Queued entries are re-queued only while the network is connected
                                // and the item is downloadable and not live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !isCurrentItem) {
                                        cache.setState(uri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                            // The current item's entry then takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED when paused, unchanged
                            // otherwise.
                            if (playlistPlaying) {
                                if (isCurrentItem) {
                                    if (service.isPlaying()) {
                                        if (service.isStreaming()) {
                                            cache.setState(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cache.setState(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        refreshList = true;
                                    } else if (service.isPaused()) {
                                        cache.setState(uri, CacheItem.CacheState.PAUSED);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; queued and playing states
                    // are left as they are.
                    refreshList = false;
                    int count = list.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) break;
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem cached = cache.getCacheItem(uri);
                                if (!cached.cached) {
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = cache != null &&
                                                cached.fileName != null &&
                                                cached.fileName.length() > 0 &&
                                                new File(cache.getCachePath(cached.fileName)).exists();
                                        if (available) {
                                            cache.setCached(uri, true);
                                        } else {
                                            cache.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        refreshList = true;
                                    }
                                } else {
                                    boolean available = cache != null &&
                                            cached.fileName != null &&
                                            cached.fileName.length() > 0 &&
                                            new File(cache.getCachePath(cached.fileName)).exists();
                                    if (!available) {
                                        cache.setCached(uri, false);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(refreshList);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263442_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A vibrant color of -1 leaves the controls' background as it is; the accent color is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        if (vibrantColor != -1) {
            toolbarSwatchColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the controls, wires buttons and list, restores dialog and menu state, then either
     * loads or builds the playlist; super.onCreate must run first so the views looked up here
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int playlistNameResource = R.array.Radio263442_track_types;
        int trackFilesResId = R.array.Radio263442_track_files;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean restoringTrackInfo = false;

        setToolbarTitle(R.string.Radio263442_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout; if inflation gives no
            // view the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View maybeView = stub.inflate();
            if (maybeView == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            // restoringTrackInfo is true when dialog 2 was showing or a fetch was pending;
            // "LastBad7Html" must match the key used in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo |= trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // Autoplay is read only on a fresh start, so a recreated screen does not replay the track.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file, otherwise
        // it is built at once from the resource arrays. When the manager is busy, its result
        // arrives by broadcast, and only the refresh state and animation are set here.
        if (!Radio263442_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, playlistNameResource, trackFilesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                long expirationMillis = 86400000L;
                // Max age 0 is passed while a track info dialog is being restored.
                if (showingTrackInfo || restoringTrackInfo) {
                    expirationMillis = 0;
                }
                loadPlaylist(expirationMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio263442/radio_playlist_54";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, trackFilesResId,
                        R.array.Radio263442_track_titles,
                        R.array.Radio263442_track_descriptions, playlistNameResource);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, playlistNameResource, trackFilesResId);
                playlistExpandable = needRefreshAction;
            }
            if (Radio263442_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is taken from the default display after all other setup.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with a START intent and player type 3 unless a bind is already up or
     * requested, binds the cache service, and registers the three local receivers; onStop nulls
     * the receivers, so each start registers fresh ones.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263442.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // onStop cleared the cached seek bar, so it is looked up again before the title and time
        // are refreshed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        updateNowPlaying();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause so restoreListPosition can return to it.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views that
     * onStart looks up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio263442_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private CacheSyncTask cacheTask;

    /**
     * After a restart an expandable playlist follows the manager's stored status: EXPANDED
     * re-expands from resources, SAVED reloads with a one-day max age, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio263442_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels any info fetch and stops the blinker before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced to show as an action with its icon; the refresh item is kept only
     * when needRefreshAction is set, and a refresh animation requested earlier starts as soon as
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResId = R.menu.radio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResId, menu);
        if (shareMenuAllowed) {
            int shareItemId = R.id.share;
            MenuItem shareItem = menu.findItem(shareItemId);
            if (shareItem != null) {
                int showAs = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(showAs);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            int refreshItemId = R.id.refresh;
            refreshMenuItem = menu.findItem(refreshItemId);
            if (progressWhenReady) {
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
        boolean handled = false;

        // Share, refresh, stop, goto and the repeat items mark the event handled; the shuffle
        // items do not, so the base class also receives them.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263442");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.share: {
                // With a current service track, the now-playing text (unless it is the "no track"
                // string) plus a remote item's uri is shared; otherwise the playlist's current
                // item is used, and an empty result falls back to the station name.
                String shareString = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareString = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareString = buildShareText(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareString.length() == 0) {
                    int id = stationId;
                    String stationName = StationNames.getName(this, id);
                    shareString = getString(R.string.listening_to, stationName);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat menu items need a playlist; without one they are left unhandled.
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
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View v = trackInfoView;
        if (showingTrackInfo && v != null) {
            v = v.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are those saveSoundWithPermission passed to requestPermissions; on a grant
        // the stored position is set as the matching sound. The pending state is cleared for every
        // code, including those passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }
}
