/*
 * Shows a track list in a RecyclerView and controls its playback through a bound AudioService,
 * with downloads and cache state handled by a bound AudioCacheService. The list is either built at
 * once from resource arrays or requested from a playlist manager service; that service answers
 * with local broadcasts to PlaylistManagerReceiver, which swaps the list in, reconciles it with
 * the service's list and refreshes the rows. onStart binds both services and registers three local
 * receivers, and onStop undoes each of these, so they are held only while the screen is started.
 * Buttons and menu items send action intents to the audio service, whose broadcasts then update
 * the title, time, seek bar, buttons and rows. Context-menu entries share a track, set it as a
 * ringtone after permission prompts, or open a track-info dialog filled by a background task.
 */
package com.mivorio.dev513556.app519050;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click, row-click and context-menu listener, which is why refreshList
 * hands `this` to the adapter more than once.
 */
public class Shoutcastradio_1628604830_75d3e3a8a6 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so a single checker is shared by every instance of this screen; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True from just before dialog 2 is shown until its OK button or a cancel clears it. It is
     * saved across recreation, and onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText", restored in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * Together with notificationMenuEnabled and ringtoneMenuEnabled, this gates one ringtone kind
     * in both onCreateContextMenu and onContextItemSelected. All three start false.
     */
    private boolean alarmMenuEnabled = false;
    private AudioService audioService;
    /**
     * Runs when the audio service bind completes: it takes the service out of the binder, records
     * the bind, refreshes the now-playing views, and then reconciles the service's list with this
     * activity's list before handling any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef.
            // bindRequested goes back to false here because the request it tracked has now been
            // answered.
            Shoutcastradio_1628604830_75d3e3a8a6.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1628604830_75d3e3a8a6.this.serviceBound = true;
            Shoutcastradio_1628604830_75d3e3a8a6.this.bindRequested = false;
            Shoutcastradio_1628604830_75d3e3a8a6.this.updateNowPlayingUi();
            // When the service is already paused on this activity's list, the time text starts
            // blinking, matching what the Paused broadcast does in AudioServiceReceiver.
            if (Shoutcastradio_1628604830_75d3e3a8a6.this.audioService != null && Shoutcastradio_1628604830_75d3e3a8a6.this.isPlaylistActive() && Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Shoutcastradio_1628604830_75d3e3a8a6.this.startBlinking();
            }
            if (Shoutcastradio_1628604830_75d3e3a8a6.this.playlist != null && Shoutcastradio_1628604830_75d3e3a8a6.this.audioService != null) {
                Playlist audioServicePlaylist = Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getPlaylist();
                // A service with no list, or an empty one, simply adopts this activity's list,
                // with auto-play off and the same player type 3 used at every hand-over in this
                // class.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.setPlaylist(Shoutcastradio_1628604830_75d3e3a8a6.this.playlist);
                    Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.playerType = 3;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.setAutoPlay(false);
                } else if (Shoutcastradio_1628604830_75d3e3a8a6.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.playlist = audioServicePlaylist;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.playerType = 3;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.setAutoPlay(false);
                    // The adapter can still be null here if refreshList has not run yet, for
                    // example while an expandable list is still loading.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Shoutcastradio_1628604830_75d3e3a8a6.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // An index from the launching intent wins over needsAutoPlay. It is reset to -1
                // after one use, so a later reconnect does not start the track again, and the
                // early return skips the needsAutoPlay branch.
                if (Shoutcastradio_1628604830_75d3e3a8a6.this.autoPlayTrackIndex >= 0) {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.playTrack(Shoutcastradio_1628604830_75d3e3a8a6.this.autoPlayTrackIndex);
                    Shoutcastradio_1628604830_75d3e3a8a6.this.autoPlayTrackIndex = -1;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.needsAutoPlay = false;
                    return;
                } else if (Shoutcastradio_1628604830_75d3e3a8a6.this.needsAutoPlay) {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.playTrack(0);
                    Shoutcastradio_1628604830_75d3e3a8a6.this.needsAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Shoutcastradio_1628604830_75d3e3a8a6.this.serviceBound = false;
            Shoutcastradio_1628604830_75d3e3a8a6.this.bindRequested = true;
        }
    };
    /**
     * Index of a track to start as soon as both the list and the service are ready; -1 means none.
     * It is read from the "AutoPlayTrack" extra only on a fresh start, never on recreation.
     */
    private int autoPlayTrackIndex = -1;
    private AudioCacheService audioCacheService;
    /**
     * Runs when the cache service bind completes: it stores the service, selects and merges cache
     * files by name, then starts a PlaylistCacheSyncTask that reconciles cache entries with files
     * on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Shoutcastradio_1628604830_75d3e3a8a6.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1628604830_75d3e3a8a6.this.cacheServiceBound = true;
            // The shared cache file is selected first and the per-screen cache file is merged into
            // it afterwards. The sync task starts only after both calls return.
            Shoutcastradio_1628604830_75d3e3a8a6.this.audioCacheService.switchCache("audio_cache.dat");
            Shoutcastradio_1628604830_75d3e3a8a6.this.audioCacheService.mergeCache("Shoutcastradio_1628604830_75d3e3a8a6_cache.dat");
            Shoutcastradio_1628604830_75d3e3a8a6.this.cacheSyncTask = new PlaylistCacheSyncTask();
            // doInBackground reads the playlist and both services through this field, so the field
            // must be set before execute is called.
            Shoutcastradio_1628604830_75d3e3a8a6.this.cacheSyncTask.activity = Shoutcastradio_1628604830_75d3e3a8a6.this;
            Shoutcastradio_1628604830_75d3e3a8a6.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Shoutcastradio_1628604830_75d3e3a8a6.this.cacheServiceBound = false;
            Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoHelper = null;
        }
    };
    /**
     * Set from bindService's return value in onStart, so it is true as soon as the bind is
     * accepted, before this connection's callback has run.
     */
    private boolean cacheServiceBound;
    /**
     * The running reconcile task; onStop cancels it and drops it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // The seek bar gets the service only while the service holds this activity's list, and
            // null otherwise.
            return isPlaylistActive() ? audioService : null;
        }
    };
    private boolean notificationMenuEnabled = false;
    private Playlist playlist;
    /**
     * Remembers that a refresh spin was asked for while the refresh menu item did not exist yet.
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private boolean retainingInstance;
    /**
     * serviceBound and bindRequested together track the audio binding. onStart binds only when
     * both are false, and onStop unbinds when either one is true.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean bindRequested = false;
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Updates the seek bar and the time text from the service once a second. It re-posts itself
     * only while the service reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1628604830_75d3e3a8a6.this.audioService != null) {
                if (Shoutcastradio_1628604830_75d3e3a8a6.this.seekBar != null) {
                    int position = Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getPosition();
                    // A position of -1 means the service has none. The seek bar then receives -1
                    // and the time text shows "0:00".
                    if (position != -1) {
                        Shoutcastradio_1628604830_75d3e3a8a6.this.seekBar.setProgress(position);
                        Shoutcastradio_1628604830_75d3e3a8a6.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1628604830_75d3e3a8a6.this.seekBar.setProgress(position);
                        Shoutcastradio_1628604830_75d3e3a8a6.this.setTimeText("0:00");
                    }
                    // With a seek bar the next tick is posted on the seek bar; without one it is
                    // posted on the time view further down.
                    if (Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.isPlaying()) {
                        Shoutcastradio_1628604830_75d3e3a8a6.this.seekBar.postDelayed(Shoutcastradio_1628604830_75d3e3a8a6.this.progressUpdater, 1000);
                    }
                    return;
                }
                // No seek bar in the layout: only the time text is updated.
                int position2 = Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getPosition();
                if (position2 != -1) {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.setTimeText(TimeFormatter.format(position2));
                } else {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.setTimeText("0:00");
                }
                if (Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.isPlaying()) {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.timeCurrentView.postDelayed(Shoutcastradio_1628604830_75d3e3a8a6.this.progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Null until the options menu is built, and null again when the refresh item is removed
     * because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    private boolean ringtoneMenuEnabled = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean shareContextEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean needsAutoPlay;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Decided from the resource arrays by Playlist.isExpandable. When true, the list comes from
     * the playlist manager service; in that case onStop saves it and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    /**
     * When true, the refresh item stays in the options menu; when false, the item is removed. It
     * is saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * During a ringtone request this holds the menu kind, 1, 2 or 3; the same value is used as the
     * permission request code. -1 means no request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this holds the track index of the pending ringtone request, as set by
     * setRingtoneWithPermission and requestWriteSettingsPermission. onRequestPermissionsResult
     * passes it to setRingtone as the index; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;
    private TrackInfoHolder trackInfoHelper;
    private View trackInfoView;
    private TextView trackTitleView;
    private PlayerType playbackMode = PlayerType.STREAM;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView timeCurrentView;
    private ImageButton stopButton;
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Each tick flips the time text between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
     * view's space in the layout, so the controls around it do not shift while it blinks.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1628604830_75d3e3a8a6.this.timeCurrentView != null) {
                int i;
                // blinkVisible starts false, so the first tick hides the text and the next tick
                // shows it again.
                if (Shoutcastradio_1628604830_75d3e3a8a6.this.blinkVisible) {
                    i = 0;
                } else {
                    i = 4;
                }
                Shoutcastradio_1628604830_75d3e3a8a6.this.timeCurrentView.setVisibility(i);
                Shoutcastradio_1628604830_75d3e3a8a6.this.blinkVisible = !Shoutcastradio_1628604830_75d3e3a8a6.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Starts at -1 on every new instance, so onCreate always replaces it with the default station
     * index. It supplies the station name used as the fallback share text.
     */
    int stationId = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * queue.
     */
    private final Handler mainHandler = new Handler();
    /**
     * These trackInfo fields hold the content of dialog 2. showTrackInfoDialog fills them,
     * onPrepareDialog reads them, and they are saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information dialog 3 is fetching. It is saved as "GettingTrackInfo" when
     * non-null, so a recreated screen fetches it again with a zero playlist age limit.
     */
    AudioItem pendingAudioItem;
    /**
     * The running information fetch, kept so that cancelling dialog 3 and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track's uri by isDifferentFromLastHtml and restored from "LastBad7Html".
     * Being volatile, a value written on another thread is seen by reads on the main thread.
     */
    volatile String lastFetchedHtml;

    /**
     * The title is the item title plus any of artist, album and year in brackets. Title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". For a URL item a space and the URI follow.
     * With no title the URI alone is used, and a null item gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Each part is added only when non-empty. Album and year without an artist give "Song (B,
        // 2001)"; artist and album alone give "Song (A, B)".
        String temp;
        String title = "";
        String text = "";
        if (item != null) {
            title = item.title;
            // A title that is null or empty falls back to the uri. In that case text is the uri
            // alone, and the shareable-uri step below is skipped.
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    temp = title + " (";
                    if (hasArtist) {
                        temp = temp + artist;
                        if (hasAlbum) {
                            temp = temp + ", " + album;
                        }
                        if (hasYear) {
                            temp = new StringBuilder().append(temp).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        // No artist: the album opens the bracket, and the year follows after a
                        // comma.
                        temp = temp + album;
                        if (hasYear) {
                            temp = new StringBuilder().append(temp).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        temp = new StringBuilder().append(temp).append(year).toString();
                    }
                    title = temp + ")";
                }

                // hasShareableUri decides whether the uri is appended. A space separates it from
                // the title only when the title is non-empty.
                if (item.hasShareableUri()) {
                    temp = title;
                    if (title.length() > 0) {
                        temp = title + " ";
                    }
                    text = temp + item.uri;
                } else {
                    text = title;
                }
            }
        }
        // An empty result, rather than the wrapped listening_to text, lets the share code fall
        // back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, new Object[]{text}) : "";
    }

    /**
     * Menu kinds 1, 2 and 3 map to setRingtone kinds 1, 2 and 4, which getRingtoneTypeName names
     * ringtone, notification sound and alarm sound; so kind 3 on track 5 calls setRingtone(5, 4).
     * The kind and index are stored first so the permission answer can resume the request.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingRingtoneType = trackIndex;
        // A result other than PERMISSION_GRANTED means storage writing is not yet allowed, so
        // the ringtone is set only after the user answers.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, an explanation dialog comes first, and the real
            // request is made only if its OK button is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The which values are the platform's button constants: -1 is
                        // BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Any answer other than OK
                        // drops the pending request.
                        switch (i) {
                            case -2:
                                Shoutcastradio_1628604830_75d3e3a8a6.this.permissionRequestCode = -1;
                                Shoutcastradio_1628604830_75d3e3a8a6.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                // The stored menu kind is used as the request code, so
                                // onRequestPermissionsResult can tell which ringtone kind to set.
                                ActivityCompat.requestPermissions(Shoutcastradio_1628604830_75d3e3a8a6.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1628604830_75d3e3a8a6.this.permissionRequestCode);
                                return;
                            default:
                                Shoutcastradio_1628604830_75d3e3a8a6.this.permissionRequestCode = -1;
                                Shoutcastradio_1628604830_75d3e3a8a6.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Shoutcastradio_1628604830_75d3e3a8a6.this.permissionRequestCode = -1;
                        Shoutcastradio_1628604830_75d3e3a8a6.this.pendingRingtoneType = -1;
                    }
                });
                return;

            }
            // Without a rationale the permission is requested at once, using the kind as the
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission already held: the ringtone is set immediately, and the pending fields are
        // cleared below because no callback will come.
        switch (type) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file, accepting a file no older
     * than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one makes PlaylistManagerReceiver expand the list from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.action.LOAD", (Uri) null, this, Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628604830_75d3e3a8a6_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * The task fields are cleared at once so a cancel on dialog 3 no longer touches this finished
     * task. The dialog work is posted to the main handler, so the dialog calls always run on the
     * main queue after the current callback returns.
     */
    // The steps of showing a file's tags that ShoutcastTrackInfoCallback and
    // ShoutcastTrackInfoFallback call.
    void hideTrackInfoProgress() {
        // This only drops the task reference; dialog 3 itself is removed inside
        // showTrackInfoDialog's posted runnable.
        this.trackInfoTask = null;
    }

    void resetTrackInfoState() {
        // Clears the item so a later save of the instance state does not restart the fetch.
        this.pendingAudioItem = null;
    }

    void prepareTrackInfoDialog() {
        // Returns the scroll position of the info dialog's text to the top.
        this.trackInfoScrollY = 0;
    }

    /**
     * Called when a fetch finishes with stream details, or with StreamInfo.empty() when there are
     * none. It clears the fetch state at once, then on the main queue swaps the progress dialog
     * for dialog 2.
     */
    void showTrackInfoDialog(final AudioItem trackInfoItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.removeDialog(3);
                    // Without stream details, only the item title is shown, and an empty status
                    // text hides that section of dialog 2.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoTitle = trackInfoItem.title;
                        Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line. Item title "Station" with song "Tune" gives "Station", an empty
                        // line, then "Tune".
                        Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? trackInfoItem.title + lineSep + lineSep + streamInfo.getSongTitle() : trackInfoItem.title;
                        // The status text starts with online when status is non-zero and offline
                        // when it is zero, followed by one line each for current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoShoutcast = Shoutcastradio_1628604830_75d3e3a8a6.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Shoutcastradio_1628604830_75d3e3a8a6.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + lineSep + Shoutcastradio_1628604830_75d3e3a8a6.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + lineSep + Shoutcastradio_1628604830_75d3e3a8a6.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + lineSep + Shoutcastradio_1628604830_75d3e3a8a6.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for a stream.
                    Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoArtist = "";
                    Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoAlbum = "";
                    Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoYear = "";
                    Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoDescription = trackInfoItem.description;
                    // A fresh dialog always opens scrolled to the top.
                    Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoScrollY = 0;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills dialog 2 only while it is set.
                    Shoutcastradio_1628604830_75d3e3a8a6.this.showDialog(2);
                    Shoutcastradio_1628604830_75d3e3a8a6.this.isDifferentFromLastHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Applies the order to this activity's list and to the service's list, then stores it under
     * "PLAYLIST_MODE". resolvePlaybackOrder reads that key before anything else, so the stored
     * value decides the next toggle and the order of lists built later.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes the preference synchronously, so a resolvePlaybackOrder call right after
        // this one already sees the new value.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu items pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local list and stores it under "REPEAT_MODE".
     * PlaylistManagerReceiver reads that key back whenever a loaded or expanded list arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The argument means the service is playing. Pause is shown only while it plays this
     * activity's list; otherwise play is shown, so exactly one of the two buttons is visible at
     * any time. A Paused broadcast passes false, which shows play.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean useIntegratedButtons;
        if (!visible || !isPlaylistActive()) {
            useIntegratedButtons = false;
        } else {
            useIntegratedButtons = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (useIntegratedButtons) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (useIntegratedButtons) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a missing service and for a null or empty file name. Otherwise it checks whether
     * the file at the cache path exists.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastFetchedHtml; for example, with nothing stored yet,
     * any non-null uri gives true.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        if (uri == null || uri.equals(this.lastFetchedHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Used on systems where writing settings needs a per-app grant. OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes the ringtone request from
     * there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Only OK (-1) leaves the request pending. Cancel (-2) and any other value fall
                // through to the clearing below.
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        Shoutcastradio_1628604830_75d3e3a8a6.this.startActivityForResult(intent, 50);
                        return;
                    case -2:
                        break;
                }
                Shoutcastradio_1628604830_75d3e3a8a6.this.permissionRequestCode = -1;
                Shoutcastradio_1628604830_75d3e3a8a6.this.pendingRingtoneType = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Shoutcastradio_1628604830_75d3e3a8a6.this.permissionRequestCode = -1;
                Shoutcastradio_1628604830_75d3e3a8a6.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service has no list at all, the
        // new list is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from this activity's list but is the same
                // playlist as the new one, the service's position is carried into the new list. A
                // service holding an unrelated list keeps it, through the early return.
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only if it still points at the service's
                    // current item. Otherwise that item is looked up in the new list by item first
                    // and by uri second, and -1 means it was not found.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // the new list.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored. The Toast is created with empty text once and then only has
     * its text swapped.
     */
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
     * -1 means take the text color from the toolbar theme; onCreate passes -1. Any other value is
     * used as given, and the accent color is derived from whichever color results.
     */
    private void applyToolbarColor(int colorValue) {
        if (colorValue == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                colorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarColor = colorValue;
            }
        } else {
            this.toolbarColor = colorValue;
        }
        // The accent color falls back to the toolbar color when the theme has no toolbar theme.
        this.toolbarAccentColor = this.toolbarColor;
        int themeResId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId2), this.toolbarColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color, and the title and time text get the same color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.toolbarColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a list present, a valid index, not a live
     * stream, and a phone when the kind is 1. Only when all pass does SetRingtoneService get the
     * item, the list's folder and the kind; each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no file to copy, so any ringtone kind is refused for it.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and cached, and the text is silently dropped when the
     * layout has no such view.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Starts a track through the service. Both an adapter row at that index and a service
     * reference are required; otherwise only the list's current index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updateNowPlayingUi fetch the new track title,
            // because it sets the title only while that view is null.
            this.trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI once the bind completes.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is recorded even when the layout has no title view, so it can still be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the setRingtone kinds 1, 2 and 4; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and either one stops the
     * refresh spin started here.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628604830_75d3e3a8a6/radio_playlist_91";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolvePlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The settings list is placed in the manager's shared slot before the intent is sent, so
        // the service can read its name, order, repeat mode and owner.
        Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.setSharedPlaylist(builder.build());
        playlistManagerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628604830_75d3e3a8a6_playlist.json");
        // With this flag the manager saves the result, which is why the PLAYLIST_EXPANDED branch
        // of PlaylistManagerReceiver does not save again.
        playlistManagerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        startRefreshAnimation();
    }

    /**
     * Returns at once without a RecyclerView. Otherwise it creates the adapter on first use or
     * swaps its list, restores the scroll position, and then handles any pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created only once; later calls keep it and give it the new list.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1628604830_75d3e3a8a6));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The saved first visible row is restored after each list swap.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean playlistIsNew = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused while
                // holding a different list. In every other state the request is dropped, not kept.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsNew)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                // The index is cleared whether or not the track started, so a request that was not
                // honoured is lost rather than retried.
                this.autoPlayTrackIndex = -1;
            } else if (this.needsAutoPlay) {
                boolean playlistIsNew = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsNew)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.needsAutoPlay = false;
        }
    }

    /**
     * One preferences file, opened in private mode (0), holds the shuffle and repeat settings for
     * the audio screens.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", 0);
    }

    /**
     * Order of precedence: the stored "PLAYLIST_MODE", then the local list, then the service, then
     * SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode resolvePlaybackOrder() {
        Playlist.ShuffleMode newOrder = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            newOrder = Playlist.ShuffleMode.valueOf(saved);
        }
        if (newOrder == null) {
            if (this.playlist != null) {
                newOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                newOrder = this.audioService.getShuffleMode();
            } else {
                newOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return newOrder;
    }

    /**
     * Reads this activity's own preferences file and scrolls to the saved row, or to row 0 when
     * nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, meaning no row is fully visible, is saved as 0, and
     * the list's playback state and current index are saved alongside it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The time text is forced back to visible, so a stop cannot leave it hidden halfway through a
     * blink. Nothing happens while the view is still unknown.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service exists, this activity has a list, and the service holds the same
     * playlist. The receiver, the seek bar and the previous and next buttons all depend on it.
     */
    private boolean isPlaylistActive() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before Android M, writing system settings was granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * "phone" is the telephony service. A missing manager counts as a phone, and only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * With the menu item present, its action view is expanded at once. Without it, refreshSpinning
     * remembers the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        boolean needAction;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            needAction = false;
        } else {
            needAction = true;
        }
        this.refreshSpinning = needAction;
    }

    /**
     * Collapses the refresh action view if it exists and always forgets any pending spin.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Called on a Paused state and when the service is found paused on this list.
     */
    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Does nothing unless the service holds this activity's list. It then refreshes the title, the
     * time text, the progress loop and the play and pause buttons.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlaylistActive()) {
            // The title is fetched only when the cached title view is null, which holds after
            // playTrack or onStop has cleared it.
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing any queued tick first means a single progress loop runs even when
                    // this method is called repeatedly.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts this activity's list in the manager's shared slot and sends a SAVE for the same file
     * that loadPlaylist reads.
     */
    private void savePlaylistToFile() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.action.SAVE", (Uri) null, this, Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628604830_75d3e3a8a6_playlist.json");
        Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(playlistManagerIntent);
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604830_75d3e3a8a6");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Kind 6 opens the track info dialog and is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setRingtone.
            if (this.ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628604830_75d3e3a8a6_activity_title);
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
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            } else if (!(this.permissionRequestCode == -1 || this.pendingRingtoneType == -1)) {
                setRingtoneWithPermission(this.permissionRequestCode, this.pendingRingtoneType);
            }
        }
        // Other request codes go straight to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this activity's list to the service before starting, so
                    // pressing play while another list is loaded switches back to this one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a list, track index 0 is sent.
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604830_75d3e3a8a6");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, it moves the track. Otherwise only the local
                // index moves, and rows are redrawn so the new current row shows.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle follows the resolved order, which is the stored preference first; a
                // stored SHUFFLE, for example, switches to SEQUENTIAL.
                if (resolvePlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or mode
                // counts as OFF, so the first tap gives ONE_TRACK.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        // -1 means the entry was not created by this screen's context menu, so the superclass
        // handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        if (type == 6) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    // The fetch starts in onPrepareDialog for dialog 3, which reads
                    // pendingAudioItem.
                    this.pendingAudioItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Kinds 1 to 3 first need the write-settings grant and then the storage permission. A
        // disabled kind is swallowed and still returns true.
        switch (type) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                        break;
                    }
                }
                break;
            // Share sends plain text built from the track. If that text is empty, the station name
            // is wrapped in listening_to instead.
            case 4:
                if (this.shareContextEnabled) {
                    Intent shareIntent = null;
                    int errorResId;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String trackTitle = buildNowPlayingText(shareItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Kind 11 downloads a track and plays it when done: the PLAY intent with index, type,
            // list id and manager prefix is wrapped in a PendingIntent for the cache service to
            // fire.
            case 11:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. Extras are not part of
                        // PendingIntent matching, so with flags 0 an equal earlier intent would
                        // otherwise be reused with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        // A pending LOAD intent for the saved list file goes along with the PLAY
                        // intent, so the list can be loaded again when playback is triggered.
                        Intent loadIntent = Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1628604830_75d3e3a8a6_playlist.json");
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (serviceIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, serviceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604830_75d3e3a8a6");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Kind 12 only queues a download, with autoplay false when sent as an intent. Live
            // streams and items that are not downloadable are skipped.
            case 12:
                if (this.playlist != null) {
                    final AudioItem itemToDownload = this.playlist.getItem(trackIndex);
                    if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", itemToDownload.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        this.audioCacheService.queueDownload(itemToDownload.uri);
                    }
                }
                break;
            // Kind 13 cancels a download, and only through a bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem itemToStop = this.playlist.getItem(trackIndex);
                    if (itemToStop != null) {
                        this.audioCacheService.cancelDownload(itemToStop.uri);
                    }
                }
                break;
            // Kinds 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604830_75d3e3a8a6");
                break;
            // Kinds 16 and 17 pause or stop only when the row is the current track of this list
            // inside the service.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Kind 18 stops the row if it is playing and resets its saved progress to 0. Rows are
            // redrawn only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updateUi = false;
                    // For the current track, playback stops directly on the service object; for
                    // any other row, only the stored progress is reset.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        updateUi = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Kind 19 deletes the cached file, by direct call when the cache service is bound and
            // by a DELETE intent otherwise.
            case 19:
                if (this.playlist != null) {
                    final AudioItem itemToDelete = this.playlist.getItem(trackIndex);
                    if (itemToDelete != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", itemToDelete.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.delete(itemToDelete.uri);
                        }
                    }
                }
                break;
            // Unknown kinds go to the superclass; every kind handled above returns true.
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by every break above, including kinds whose guard did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1628604830_75d3e3a8a6_activity_title);
        // The control bar is inflated from radio_controls into the music_controls stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id declared in their own layout
            // instead of being renamed.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflating gives no view, the stub is hidden instead.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up and cached once, and each one routes clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The seek bar reports user drags to seekListener.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(this.seekListener);
        }
        // The layout must contain the recycler view; it is used here without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The field starts at -1 on every new instance, so this always takes the default station.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored pending item means a fetch was running when the screen was destroyed,
            // which sets gettingTrackInfo.
            this.lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the audio service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent start = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay an auto-play
        // request.
        if (start != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = start.getIntExtra("AutoPlayTrack", -1);
            start.getBooleanExtra("fromNotification", false);
        }
        // needsAutoPlay is always false after onCreate.
        this.needsAutoPlay = false;
        // If the manager is already loading, no second request is made, and this instance waits
        // for that broadcast.
        if (!Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_types, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Playlists that expand are loaded from their saved file with a 24-hour age limit
                // The limit is 0 when a track info dialog is being restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that does not expand is built at once from the four resource arrays, with
                // repeat off and the resolved shuffle order, and shown immediately without a
                // manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628604830_75d3e3a8a6/radio_playlist_91";
                builder = builder.addTracks(this, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_files, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_titles, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_descriptions, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolvePlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation, the saved expandable and refresh flags are kept rather than
            // recomputed.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_types, R.array.Shoutcastradio_1628604830_75d3e3a8a6_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expand shows the refresh spin, or is remembered until the menu exists.
            if (Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout; onDelayedAdLoad loads it again later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window-manager service; the rotation is recorded once here.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear showingTrackInfo, so a recreated screen does
                        // not show the dialog again.
                        Shoutcastradio_1628604830_75d3e3a8a6.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Shoutcastradio_1628604830_75d3e3a8a6.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // The progress dialog is indeterminate because the fetch reports no progress.
            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Once showTrackInfoDialog has cleared trackInfoTask, a late cancel finds
                        // null and does nothing.
                        if (Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoTask != null) {
                            Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoTask = null;
                            Shoutcastradio_1628604830_75d3e3a8a6.this.pendingAudioItem = null;
                            // Removing the managed dialog discards it, so the next showDialog(3)
                            // builds a fresh one and onPrepareDialog starts a new fetch.
                            Shoutcastradio_1628604830_75d3e3a8a6.this.removeDialog(3);
                        }
                    }
                });
                dialog = pd;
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
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays on the toolbar instead of the
                // overflow menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is cached only when refresh stays in the menu, so startRefreshAnimation
        // can expand it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays the spin now that the item exists.
            if (this.refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // Cleared so that start and stop of the animation skip a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved first, so refreshList can scroll back to it after
            // expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628604830_75d3e3a8a6");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Share prefers the service's now-playing text and falls back to the local current
            // item, then to the station name.
            case R.id.share:
                String trackTitle = "";
                // With no current track in the service, the text comes from the local list's
                // current item, if there is one.
                if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        trackTitle = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        StringBuilder builder;
                        String separator;
                        if (trackTitle.length() > 0) {
                            builder = new StringBuilder().append(trackTitle);
                            separator = " ";
                        } else {
                            builder = new StringBuilder();
                            // Here trackTitle is empty, so the separator is empty and the uri
                            // stands alone.
                            separator = trackTitle;
                        }
                        trackTitle = builder.append(separator).append(currentItem.uri).toString();
                    }
                }
                // The station name is the last fallback, so the shared text is never empty.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            // The repeat choices count as handled only when a list exists.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            // The shuffle choices change the order but leave handled false, so the item still goes
            // on to the superclass.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // retainingInstance is cleared here and set again by
        // onRetainCustomNonConfigurationInstance.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info is meant to be showing and the view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text instead.
                titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, rule line and text are hidden together when its value is
            // empty, and shown together otherwise; the same pattern repeats for album, year,
            // status and description.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    final ScrollView theScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (theScrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the content height is known.
                        theScrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                theScrollView.scrollTo(0, Shoutcastradio_1628604830_75d3e3a8a6.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            final AudioItem trackInfoItem = this.pendingAudioItem;
            if (trackInfoItem != null) {
                // Live streams are queried over the network for stream details.
                if (trackInfoItem.type.isLiveStream()) {
                    // A uri equal to lastFetchedHtml is not queried; the dialog opens at once with
                    // the title only.
                    if (isDifferentFromLastHtml(trackInfoItem.uri)) {
                        this.pendingAudioItem = trackInfoItem;
                        StreamInfoTask pingTask = new StreamInfoTask(new ShoutcastTrackListener(this, trackInfoItem));
                        this.trackInfoTask = pingTask;
                        pingTask.execute(new String[]{trackInfoItem.uri});
                        return;
                    }
                    // StreamInfo.empty() takes the title-only branch of showTrackInfoDialog.
                    showTrackInfoDialog(trackInfoItem, StreamInfo.empty());
                    return;
                }
                // File items are read through ShoutcastTrackInfoCallback, which calls back into
                // the info methods above.
                this.pendingAudioItem = trackInfoItem;
                TrackInfoCallback listener = new ShoutcastTrackInfoCallback(this, trackInfoItem);
                // Assets are opened from the APK; any other uri is read remotely by
                // RemoteTrackInfoTask.
                if (trackInfoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetPath = trackInfoItem.uri;
                        // The asset path is the folder, a slash and the uri: folder "audio" and
                        // uri "a.mp3" give "audio/a.mp3". A null or empty folder gives the uri
                        // alone.
                        String assetFolder = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        String cacheSubPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(cacheSubPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingAudioItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new ShoutcastTrackInfoFallback(this, trackInfoItem));
                        }
                        return;
                    }
                }
                // Remote items are fetched by uri in the background.
                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                this.trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{trackInfoItem.uri});
                return;
            }
            // With no pending item, for example after a failed restore, an error runnable is
            // posted instead.
            if (this.mainHandler != null) {
                this.mainHandler.post(new ShoutcastTrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PERMISSION_GRANTED. An empty result array, which is what an interrupted
                // request returns, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Also cleared for codes that went to the superclass.
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists managed by the playlist manager are re-synced; a list built in onCreate is
        // kept as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.getStatus(this);
            // EXPANDED rebuilds the list from resources, and SAVED reloads the file with a 24-hour
            // limit. Any other status leaves the list alone.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        outState.putString("LastBad7Html", this.lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The offset is read from the view itself, so the restored dialog reopens at the same
        // place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is pending or done. The START action carries player type
        // 3.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // bindService returns false when the bind is refused, which leaves the flag false so
            // the next onStart tries again.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receiver hears state, now-playing text, position, track changes and errors from the
        // audio service.
        if (this.audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            // Adding the default category lets broadcasts that carry that category still match the
            // filter.
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // onStop drops the seek bar reference, so it is looked up again here.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Runs before the new bind completes, using whatever service reference is still held.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A save already in progress is not started twice.
        if (this.playlistExpandable && !Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // The task is cancelled before the cache service is unbound, since the task reads that
        // service.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // audioCacheService is cleared together with the bind, so code that checks it falls back
        // to sending intents.
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        // A completed bind and one still pending are both unbound.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Stops the progress loop queued on the time view; blinking stops next.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        stopBlinking();
        // Cached views are dropped so onStart and updateNowPlayingUi look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int toolbarColor) {
        // The colour is stored and painted on the control bar's background.
        if (textColor != -1) {
            this.toolbarSwatchColor = textColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles the manager's answers. LOADED and EXPANDED swap in the new list and sync it with the
     * service, NOT_LOADED triggers an expand, and an ERROR whose status is ERROR_EXPANDING stops
     * the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean handOver = true;
            // handOver starts true and is decided before this.playlist is replaced, so it compares
            // the service's list with the old local list.
            if (loaded) {
                // No hand-over when there is no service, or when the service holds a different
                // non-null list, so playback of another list is not replaced.
                if (Shoutcastradio_1628604830_75d3e3a8a6.this.audioService == null
                        || Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getPlaylist()
                        .isSamePlaylist(Shoutcastradio_1628604830_75d3e3a8a6.this.playlist)) {
                    handOver = false;
                }
                // The stored repeat mode defaults to OFF when none has been saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Shoutcastradio_1628604830_75d3e3a8a6.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1628604830_75d3e3a8a6.this.resolvePlaybackOrder();
                // The manager leaves the loaded list in its shared slot; a null slot leaves
                // everything as it was.
                Playlist loadedPlaylist = Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.playlist = loadedPlaylist;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.syncServicePlaylist(Shoutcastradio_1628604830_75d3e3a8a6.this.playlist);
                    Shoutcastradio_1628604830_75d3e3a8a6.this.refreshList();
                    // The loaded list is written back at once, so the file holds the current
                    // settings.
                    Shoutcastradio_1628604830_75d3e3a8a6.this.savePlaylistToFile();
                    // handOver can be true only when audioService was non-null.
                    if (handOver) {
                        Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.setPlaylist(Shoutcastradio_1628604830_75d3e3a8a6.this.playlist);
                        Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1628604830_75d3e3a8a6.this.updateNowPlayingUi();
                    if (Shoutcastradio_1628604830_75d3e3a8a6.this.audioService != null
                            && Shoutcastradio_1628604830_75d3e3a8a6.this.isPlaylistActive()
                            && Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1628604830_75d3e3a8a6.this.startBlinking();
                    }
                }
                return;
            }
            // No usable saved file: the list is rebuilt from resources instead.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Shoutcastradio_1628604830_75d3e3a8a6.this.expandPlaylist();
                return;
            }
            // Same steps as LOADED, except there is no save, because expanding was asked to save,
            // and the spin always stops.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Shoutcastradio_1628604830_75d3e3a8a6.this.audioService == null
                        || Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getPlaylist()
                        .isSamePlaylist(Shoutcastradio_1628604830_75d3e3a8a6.this.playlist)) {
                    handOver = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Shoutcastradio_1628604830_75d3e3a8a6.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1628604830_75d3e3a8a6.this.resolvePlaybackOrder();
                Playlist expandedPlaylist = Shoutcastradio_1628604830_75d3e3a8a6_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.playlist = expandedPlaylist;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1628604830_75d3e3a8a6.this.syncServicePlaylist(Shoutcastradio_1628604830_75d3e3a8a6.this.playlist);
                    Shoutcastradio_1628604830_75d3e3a8a6.this.refreshList();
                    // The list is handed over only when the service was idle or already on this
                    // playlist.
                    if (handOver) {
                        Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.setPlaylist(Shoutcastradio_1628604830_75d3e3a8a6.this.playlist);
                        Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.playerType = 3;
                    }
                }
                // Stops the spin even when the shared slot was empty.
                Shoutcastradio_1628604830_75d3e3a8a6.this.stopRefreshAnimation();
                return;
            }
            // The condition holds only for ERROR.
            if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev513556.app519050.Shoutcastradio_1628604830_75d3e3a8a6.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1628604830_75d3e3a8a6.this.stopRefreshAnimation();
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
     * Turns audio service broadcasts into UI updates, but only while the service holds this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored entirely, rows included.
            if (!Shoutcastradio_1628604830_75d3e3a8a6.this.isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (Shoutcastradio_1628604830_75d3e3a8a6.this.audioService != null) {
                            Shoutcastradio_1628604830_75d3e3a8a6.this.setTrackTitle(Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1628604830_75d3e3a8a6.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1628604830_75d3e3a8a6.this.stopBlinking();
                        if (Shoutcastradio_1628604830_75d3e3a8a6.this.seekBar != null) {
                            Shoutcastradio_1628604830_75d3e3a8a6.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1628604830_75d3e3a8a6.this.setTimeText("0:00");
                        break;
                    // Stopped resets the time and shows play. The title is cleared unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        Shoutcastradio_1628604830_75d3e3a8a6.this.resetSeekBar();
                        Shoutcastradio_1628604830_75d3e3a8a6.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1628604830_75d3e3a8a6.this.stopBlinking();
                        // A null statusText also leaves the title alone.
                        if (Shoutcastradio_1628604830_75d3e3a8a6.this.statusText != null
                                && !Shoutcastradio_1628604830_75d3e3a8a6.this.statusText.equals(Shoutcastradio_1628604830_75d3e3a8a6.this.getString(R.string.no_track))) {
                            Shoutcastradio_1628604830_75d3e3a8a6.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Shoutcastradio_1628604830_75d3e3a8a6.this.updateNowPlayingUi();
                        Shoutcastradio_1628604830_75d3e3a8a6.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1628604830_75d3e3a8a6.this.stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time text.
                    case Paused:
                        Shoutcastradio_1628604830_75d3e3a8a6.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1628604830_75d3e3a8a6.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current row shows its new
                // state.
                RecyclerView.Adapter adapter = Shoutcastradio_1628604830_75d3e3a8a6.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position is written to both the seek bar and the time text, or to the time text
            // alone when there is no seek bar.
            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1628604830_75d3e3a8a6.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1628604830_75d3e3a8a6.this.seekBar.setProgress(seekPosition);
                    Shoutcastradio_1628604830_75d3e3a8a6.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                Shoutcastradio_1628604830_75d3e3a8a6.this.setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            // An empty text becomes the no_track placeholder.
            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped with a real title shown, new text is replaced by an empty
                    // title.
                    if (Shoutcastradio_1628604830_75d3e3a8a6.this.audioService != null
                            && Shoutcastradio_1628604830_75d3e3a8a6.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Shoutcastradio_1628604830_75d3e3a8a6.this.statusText != null
                            && !Shoutcastradio_1628604830_75d3e3a8a6.this.statusText.equals(Shoutcastradio_1628604830_75d3e3a8a6.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Shoutcastradio_1628604830_75d3e3a8a6.this.getString(R.string.no_track);
                }
                Shoutcastradio_1628604830_75d3e3a8a6.this.setTrackTitle(nowPlayingText);
                return;
            }
            // This condition holds only for ERROR; a missing message leaves the title as it is.
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Shoutcastradio_1628604830_75d3e3a8a6.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the current playback state.
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute, and read in both background and main-thread
         * steps.
         */
        Shoutcastradio_1628604830_75d3e3a8a6 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                // QUEUED entries are re-queued only while the network is connected.
                boolean autoDownload = NetworkState.isConnected();
                final AudioService player = activity.audioService;
                // With a service, entries also get playback states; without one, the branch
                // further down only checks files.
                if (player != null) {
                    boolean isActive = playlist.isSamePlaylist(player.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands as the current
                    // item, so no row counts as current.
                    AudioItem currentItem = isActive ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, and returns what it changed
                    // so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.matches(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A verified entry loses its verification when its file has gone. A downloaded but unverified entry becomes
                                // verified if the file is present and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheItem was read before the setters above ran, so this is the
                                // entry's state as it was found.
                                CacheItem.CacheState state = cacheItem.state;
                                // Only downloadable, non-live tracks are queued again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        cacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // playing, PAUSED when paused. Any other state leaves it unchanged.
                            if (isActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: continue skips the update and
                                    // the changed flag.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only cached flags and files are reconciled.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // Cached with its file present: nothing to do. Cached with the
                                // file gone: the flag is cleared and the row counts as changed.
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(uri, false);
                                } else {
                                    // Only DOWNLOADED entries are checked: a present file marks
                                    // them cached, and a missing one resets them to NONE.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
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
            // Returned boxed, for onPostExecute to unbox.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background step.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a finished, non-cancelled run that changed something, and
            // only while the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
