/*
 * Runs a radio station screen that lists streams, drives playback through a bound AudioService and
 * offers per-track actions such as track info, sharing, caching and setting a ringtone. The track
 * list is either built at once from resource arrays or, when Playlist.isExpandable reports so,
 * handed to a playlist manager service that loads, expands and saves it as a JSON file and reports
 * back through local broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * audioService and audioCacheService can be null at almost any call and most uses check first. The
 * screen only mirrors service state while the service holds this screen's list
 * (isPlayingPlaylist), and it shares one Playlist object with the service wherever isSamePlaylist
 * matches.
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

@SuppressWarnings({"all"})
public class Shoutcastradio_1628604092_af67e01b5a extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu group ids. Each entry added in onCreateContextMenu uses one of these as its
    // group and the clicked playlist index as its item id, so onContextItemSelected switches on
    // the group and reads the track from the item id. Groups 1, 2 and 3 are also passed as
    // permission request codes and come back to onRequestPermissionsResult, which maps them to
    // sound types.
    private static final int CONTEXT_MENU_PLAY = 11;
    private static final int CONTEXT_MENU_UPDATE_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_PLAY_NEXT = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;
    // Options menu ids taken from the menu resource and matched in onOptionsItemSelected.
    private static final int MENU_ITEM_REFRESH = R.id.refresh;
    private static final int MENU_ITEM_REPEAT_OFF = R.id.repeat_mode_off;
    private static final int MENU_ITEM_REPEAT_ALL = R.id.repeat_mode_all;
    private static final int MENU_ITEM_REPEAT_SINGLE = R.id.repeat_mode_single;
    private static final int MENU_ITEM_SHUFFLE_ON = R.id.shuffle_mode_on;
    private static final int MENU_ITEM_SHUFFLE_OFF = R.id.shuffle_mode_off;
    // Request code for the system screen that grants WRITE_SETTINGS; onActivityResult resumes a
    // pending ringtone action only for this code.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Resource id of the app name, resolved lazily in onCreate
    int appNameId = -1;

    // Control strip background picked from the toolbar swatch; written only when
    // onToolbarSwatchReady gets a swatch other than -1.
    private int toolbarSwatchColor;

    // Text last put in the track title slot by setTrackTitle. It survives recreation under the
    // StatusText key, and the Stopped and now-playing handlers compare it with the no_track string
    // to decide whether to blank the title.
    private String statusText;
    // Contents of the track info dialog (id 2): filled by applyTrackInfo, saved in
    // onSaveInstanceState, restored in onCreate and read by onPrepareDialog, where a null or empty
    // field hides its whole section.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Set when refresh progress was asked for before the options menu existed; onCreateOptionsMenu
    // then expands the refresh action. It is saved across recreation so a rotation mid-refresh
    // keeps the progress showing.
    private boolean startProgressWhenReady;
    // Asks for track 0 to start once both the playlist and the service are available, and is
    // cleared after one attempt. onCreate sets it false on every creation.
    private boolean autoPlayFirst;
    // Playlist index to start once playlist and service are both available, taken from the
    // launching intent's AutoPlayTrack extra; -1 means none. It wins over autoPlayFirst and goes
    // back to -1 after use.
    private int autoPlayIndex;
    // True from onServiceConnected until onStop or a lost connection; onStart binds again only
    // while it and bindRequested are both false.
    private boolean serviceBound;
    // True from a bindService call until onStop. It keeps onStart from binding a second time while
    // the first connection is still pending and lets onStop unbind even if the connection never
    // came back.
    private boolean bindRequested;
    // Whether the options menu keeps the refresh item; set for expandable playlists and saved
    // across recreation.
    private boolean needRefreshAction;
    // This screen's track list. When the service already holds the same playlist, this field is
    // replaced by the service's own instance so both sides share one current index and playback
    // state.
    private Playlist playlist;
    // Result of Playlist.isExpandable for this station's resource arrays; when true, the list
    // comes from the playlist manager, is saved in onStop and is refreshed in onRestart.
    private boolean playlistExpandable;
    // Refresh item from the last menu inflation, or null when the menu has none; refresh progress
    // is shown by expanding its action view.
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    @SuppressWarnings("deprecation")
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static ParentChecker parentReachability = new ParentChecker();
    private static boolean sEnabled = true;
    // SharedPreferences file holding the shuffle and repeat modes under the two keys below, read
    // and written only through getAppPreferences.
    private static final String PODCAST_PREFERENCE_NAME = "com.mivorio.dev513556.app519050.AudioActivity";
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT = "REPEAT_MODE";
    private TrackInfoHolder currentLoader;
    // These flags decide both which context menu entries appear and whether selecting them does
    // anything. The constructor starts the three sound flags false and share true.
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    private boolean showShareAction;
    private boolean retainingInstance;
    // Tint for the play, pause and stop icons and the title and time text. applyToolbarColors
    // replaces it with the theme or swatch text color, and the accent color is derived from it.
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private View trackInfoView;
    // Decides the time view's next visibility on each blink tick: true makes it visible, false
    // invisible. It flips after every tick, so two ticks give one full blink.
    private boolean titleBlinkOn;
    private PlayerType playerMode;
    // True while the track info dialog is meant to be open. It is saved across recreation, gates
    // the dialog's content in onPrepareDialog, and when true at startup makes onCreate load the
    // playlist with a maximum age of 0.
    boolean showingTrackInfo;
    // Vertical scroll of the track info text: read from the view in onSaveInstanceState, reapplied
    // after the dialog is laid out, and zeroed each time new info is shown.
    int trackInfoScrollY;
    // Track whose info is being fetched. It is saved as GettingTrackInfo so a recreated screen
    // knows a fetch was under way, and it is cleared when info arrives, the fetch is cancelled, or
    // opening an asset fails.
    AudioItem pendingTrackItem;
    // Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
    // it.
    TrackInfoTask trackInfoTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Toast toast;
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker;
    // Created during construction on the main thread, so runnables posted through it run on the UI
    // thread; used to move results of background fetches onto that thread.
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    // Set by TrackDownloadListener.onError and compared with an item URI in isNewHtml. It survives
    // recreation under the key LastBad7Html.
    volatile String lastBadHtml;
    // Context menu group and playlist index of a ringtone action waiting on a permission; -1 in
    // both means nothing is pending. Declines, cancels and permission results reset them, while
    // the positive buttons keep them for the next step.
    private int pendingGroup;
    private int pendingItemId;
    // The audio connection is bound in onStart and in playTrack, the cache connection in onStart;
    // both are unbound in onStop.
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Gives the seek listener the service only while it holds this screen's playlist, so the
        // listener is handed no service while another list is loaded.
        @Override
        AudioService getAudioService() {
            return isPlayingPlaylist() ? audioService : null;
        }
    };
    // Position loop: each run shows the service position and schedules itself one second later
    // only while the service reports playing, so it ends on its own after a pause or stop.
    private Runnable progressUpdater;

    // Sets the idle values (-1 for no pending permission action and no autoplay track) and builds
    // the callbacks, which need the enclosing instance.
    public Shoutcastradio_1628604092_af67e01b5a() {
        this.toast = null;
        this.playerMode = PlayerType.STREAM;
        this.pendingGroup = -1;
        this.pendingItemId = -1;
        this.serviceBound = false;
        this.bindRequested = false;
        this.autoPlayIndex = -1;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = true;
        this.showShareAction = true;
        this.titleBlinkOn = false;
        // On connect the service becomes reachable: the controls catch up with its state, then the
        // two playlists are reconciled, and finally any autoplay request runs.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service instance; this cast works only
                // because the service is bound locally within the app's process.
                Shoutcastradio_1628604092_af67e01b5a.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Shoutcastradio_1628604092_af67e01b5a.this.serviceBound = true;
                // updatePlaybackState does nothing unless the service already holds this screen's
                // playlist.
                Shoutcastradio_1628604092_af67e01b5a.this.updatePlaybackState();
                // A paused track on this list is shown by blinking the elapsed time, just as the
                // Paused broadcast would do.
                if (Shoutcastradio_1628604092_af67e01b5a.this.audioService != null
                        && Shoutcastradio_1628604092_af67e01b5a.this.isPlayingPlaylist()
                        && Shoutcastradio_1628604092_af67e01b5a.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Shoutcastradio_1628604092_af67e01b5a.this.startBlink();
                }

                // Without a local playlist nothing is reconciled here; PlaylistManagerReceiver
                // hands the list over when it arrives.
                if (Shoutcastradio_1628604092_af67e01b5a.this.playlist != null && Shoutcastradio_1628604092_af67e01b5a.this.audioService != null) {
                    Playlist servicePlaylist = Shoutcastradio_1628604092_af67e01b5a.this.audioService.getPlaylist();
                    // Three cases: the service holds this same playlist (adopt the service's
                    // instance), holds nothing or an empty list (give it ours), or holds a
                    // different non-empty list (leave it playing and change nothing).
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Shoutcastradio_1628604092_af67e01b5a.this.playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's object keeps its current index and playback
                            // state, and the adapter is pointed at it too so the rows show the
                            // service's cursor.
                            Shoutcastradio_1628604092_af67e01b5a.this.playlist = servicePlaylist;
                            Shoutcastradio_1628604092_af67e01b5a.this.audioService.playerType = 3;
                            Shoutcastradio_1628604092_af67e01b5a.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1628604092_af67e01b5a.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Shoutcastradio_1628604092_af67e01b5a.this.audioService.setPlaylist(Shoutcastradio_1628604092_af67e01b5a.this.playlist);
                        Shoutcastradio_1628604092_af67e01b5a.this.audioService.playerType = 3;
                        Shoutcastradio_1628604092_af67e01b5a.this.audioService.setAutoPlay(false);
                    }

                    // The launching intent's track wins over autoPlayFirst, and both are cleared
                    // so a later reconnect does not restart playback. Example: AutoPlayTrack 4
                    // plays index 4 and sets autoPlayIndex back to -1.
                    if (Shoutcastradio_1628604092_af67e01b5a.this.autoPlayIndex >= 0) {
                        Shoutcastradio_1628604092_af67e01b5a.this.playTrack(Shoutcastradio_1628604092_af67e01b5a.this.autoPlayIndex);
                        Shoutcastradio_1628604092_af67e01b5a.this.autoPlayIndex = -1;
                        Shoutcastradio_1628604092_af67e01b5a.this.autoPlayFirst = false;
                        return;
                    }

                    if (Shoutcastradio_1628604092_af67e01b5a.this.autoPlayFirst) {
                        Shoutcastradio_1628604092_af67e01b5a.this.playTrack(0);
                        Shoutcastradio_1628604092_af67e01b5a.this.autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only called when the connection is lost unexpectedly, not on unbindService.
                // bindRequested stays true, so onStop still unbinds.
                Shoutcastradio_1628604092_af67e01b5a.this.serviceBound = false;
            }
        };
        // cacheServiceBound tracks this connection; onStart sets it from bindService's return
        // value and a lost connection clears it, so the next onStart binds again.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Shoutcastradio_1628604092_af67e01b5a.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Shoutcastradio_1628604092_af67e01b5a.this.cacheServiceBound = true;
                Shoutcastradio_1628604092_af67e01b5a.this.audioCacheService.switchCache("audio_cache.dat");
                Shoutcastradio_1628604092_af67e01b5a.this.audioCacheService.mergeCache("Shoutcastradio_1628604092_af67e01b5a_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Shoutcastradio_1628604092_af67e01b5a.this.cacheServiceBound = false;
                Shoutcastradio_1628604092_af67e01b5a.this.currentLoader = null;
            }
        };
        // Each blink tick swaps the time view between shown and hidden; with no time view found
        // yet, the tick changes nothing.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Shoutcastradio_1628604092_af67e01b5a.this.timeCurrentView != null) {
                    TextView view = Shoutcastradio_1628604092_af67e01b5a.this.timeCurrentView;
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE, which hides the text but keeps
                    // its space so the controls do not shift while blinking.
                    int visibility = Shoutcastradio_1628604092_af67e01b5a.this.titleBlinkOn ? 0 : 4;
                    view.setVisibility(visibility);
                    Shoutcastradio_1628604092_af67e01b5a.this.titleBlinkOn = !Shoutcastradio_1628604092_af67e01b5a.this.titleBlinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Shoutcastradio_1628604092_af67e01b5a.this.audioService != null) {
                    if (Shoutcastradio_1628604092_af67e01b5a.this.seekBar != null) {
                        int position = Shoutcastradio_1628604092_af67e01b5a.this.audioService.getPosition();
                        // -1 means the service has no position yet, and the time then reads 0:00.
                        if (position != -1) {
                            Shoutcastradio_1628604092_af67e01b5a.this.seekBar.setProgress(position);
                            Shoutcastradio_1628604092_af67e01b5a.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Shoutcastradio_1628604092_af67e01b5a.this.seekBar.setProgress(position);
                            Shoutcastradio_1628604092_af67e01b5a.this.setTimeText("0:00");
                        }

                        // Rescheduling only while playing is what ends the loop; a Playing
                        // broadcast or updatePlaybackState starts it again.
                        if (Shoutcastradio_1628604092_af67e01b5a.this.audioService.isPlaying()) {
                            Shoutcastradio_1628604092_af67e01b5a.this.seekBar.postDelayed(Shoutcastradio_1628604092_af67e01b5a.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        // Without a seek bar the time view carries the loop instead.
                        int position = Shoutcastradio_1628604092_af67e01b5a.this.audioService.getPosition();
                        if (position != -1) {
                            Shoutcastradio_1628604092_af67e01b5a.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Shoutcastradio_1628604092_af67e01b5a.this.setTimeText("0:00");
                        }

                        if (Shoutcastradio_1628604092_af67e01b5a.this.audioService.isPlaying()) {
                            Shoutcastradio_1628604092_af67e01b5a.this.timeCurrentView.postDelayed(Shoutcastradio_1628604092_af67e01b5a.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // Hands the playlist to the audio service, keeping its current track where the service already plays it
    private void applyPlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens; the list can be handed over when the
        // service connects.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this.playlist, it must at least be the
                // same playlist as the new one, or nothing is handed over and the service keeps
                // its own list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is used unless it is -1 or points at an item other
                    // than the one the service reports as current; then that item is looked up in
                    // the new list, first as an item and then by URI. Example: the service's list
                    // says index 5 but its current item differs from item 5; the item is found in
                    // the new list at 3, so 3 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold, such as -1 after a failed lookup, leaves
                    // the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so saveListState later stores
                // the service's state rather than a stale one.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    // Asks the playlist manager service to load the saved list file, passing maxAgeMillis as its
    // maximum age (0 in onCreate while track info is involved, one day otherwise). The answer
    // arrives as a broadcast to PlaylistManagerReceiver, where NOT_LOADED leads to expanding the
    // list from resources instead.
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628604092_af67e01b5a_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    void hideTrackInfoProgress() {
        this.trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    void resetTrackInfoState() {
        this.pendingTrackItem = null;
    }

    // Receives fetched info, possibly off the main thread, and moves the dialog swap onto the UI
    // thread through mainHandler.
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing these first means a state save taken after this point does not ask a recreated
        // screen to fetch again.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses and forgets the progress dialog, so a later
                    // showDialog(3) creates it anew with a fresh cancel listener.
                    Shoutcastradio_1628604092_af67e01b5a.this.removeDialog(3);
                    Shoutcastradio_1628604092_af67e01b5a.this.applyTrackInfo(item, info);
                    Shoutcastradio_1628604092_af67e01b5a.this.trackInfoScrollY = 0;
                    Shoutcastradio_1628604092_af67e01b5a.this.showingTrackInfo = true;
                    Shoutcastradio_1628604092_af67e01b5a.this.showDialog(2);
                    Shoutcastradio_1628604092_af67e01b5a.this.isNewHtml(item.uri);
                }
            });
        }
    }

    // Fills the dialog fields from the item and, when real stream info came back, from the server
    // status.
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity, so null or that shared instance counts as no
        // info and leaves only the item's title and description.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A known song title goes under the station title after a blank line: title "Station"
            // and song "Tune" give "Station", two line separators, then "Tune". An empty song
            // title leaves the bare station title.
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            // Five lines joined by the line separator: online or offline (any status other than 0
            // counts as online), current and unique listeners, peak, maximum and bitrate, each
            // formatted by a string resource.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied, which makes onPrepareDialog hide those sections for
        // these items.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Shows s in one reused Toast, so a quick second message replaces the text of the first
    // instead of queuing behind it; null or empty text shows nothing.
    private void makeToast(String s) {
        if (s != null && !s.isEmpty()) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    // Builds the "listening to" text for an item. Example: title "Song", album "Live" and year
    // "1999" give "Song (Live, 1999)". A remote item also gets a space and its URI appended. With
    // no title only the URI is used, and album, artist and year are ignored. A null item, or one
    // with neither title nor URI, gives an empty string.
    private String describeNowPlaying(AudioItem audioItem) {
        String s = "";
        if ((audioItem != null)) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis lists whichever of album, artist and year are present, joined by
                // commas: only artist "Band" and year "2001" give "Song (Band, 2001)", and with
                // none of them the bare title is kept.
                if (hasAlbum || hasArtist || hasYear) {
                    String albumInfo = title + " (";
                    if (hasAlbum) {
                        albumInfo += album;
                        if (hasArtist) {
                            albumInfo += ", " + artist;
                        }

                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        albumInfo += artist;
                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        albumInfo += year;
                    }

                    albumInfo += ")";
                    title = albumInfo;
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                s = title;
            }
            else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }

        // Only non-empty text is wrapped in listening_to, so callers test for an empty result and
        // fall back to the station name.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Before API 23 the WRITE_SETTINGS permission is granted at install and
    // Settings.System.canWrite does not exist, so older systems count as allowed.
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    // First step of a sound action when system settings are not writable: the group and track are
    // remembered, and OK opens the system screen for this package with REQUEST_WRITE_SETTINGS so
    // onActivityResult can continue with requestRingtonePermission.
    private void requestWriteSettingsPermission(int group, int itemId) {
        this.pendingGroup = group;
        this.pendingItemId = itemId;
        int title = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE; the pending values are kept here for
                    // onActivityResult.
                    case -1: {
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        Shoutcastradio_1628604092_af67e01b5a.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    // -2 is BUTTON_NEGATIVE, and the pending action is dropped.
                    case -2: {
                        Shoutcastradio_1628604092_af67e01b5a.this.pendingGroup = -1;
                        Shoutcastradio_1628604092_af67e01b5a.this.pendingItemId = -1;
                        break;
                    }
                    default: {
                        Shoutcastradio_1628604092_af67e01b5a.this.pendingGroup = -1;
                        Shoutcastradio_1628604092_af67e01b5a.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        };
        // Back or a touch outside the dialog also drops the pending action.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1628604092_af67e01b5a.this.pendingGroup = -1;
                Shoutcastradio_1628604092_af67e01b5a.this.pendingItemId = -1;
            }
        };
        this.showPermissionDialog(this.getString(title), onClickListener, onCancelListener);
    }

    // Second step: makes sure external storage can be written, then calls setAsRingtone. When the
    // system must be asked, the group (1, 2 or 3) is used as the request code so
    // onRequestPermissionsResult can tell which sound type to set, while pendingItemId carries the
    // track.
    private void requestRingtonePermission(int group, int itemId) {
        this.pendingGroup = group;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, an explanation is shown first and only its OK button
            // asks the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                int title = R.string.file_save_permission_request;
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1: {
                                // pendingGroup still holds the group stored at the top, so it
                                // serves as the request code.
                                ActivityCompat.requestPermissions(Shoutcastradio_1628604092_af67e01b5a.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1628604092_af67e01b5a.this.pendingGroup);
                                break;
                            }
                            case -2: {
                                Shoutcastradio_1628604092_af67e01b5a.this.pendingGroup = -1;
                                Shoutcastradio_1628604092_af67e01b5a.this.pendingItemId = -1;
                                break;
                            }
                            default: {
                                Shoutcastradio_1628604092_af67e01b5a.this.pendingGroup = -1;
                                Shoutcastradio_1628604092_af67e01b5a.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1628604092_af67e01b5a.this.pendingGroup = -1;
                        Shoutcastradio_1628604092_af67e01b5a.this.pendingItemId = -1;
                    }
                };
                this.showPermissionDialog(this.getString(title), onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            }
        }
        else {
            // The permission is already granted, so the menu group is
            // mapped to a RingtoneManager type. 1 maps to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4); other groups do nothing.
            switch (group) {
                case 1: {
                    this.setAsRingtone(itemId, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(itemId, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(itemId, 4);
                    break;
                }
                default: {
                    break;
                }
            }

            // The action ran at once, so nothing stays pending.
            this.pendingGroup = -1;
            this.pendingItemId = -1;
        }
    }

    // Both buttons share one listener, which tells them apart by its which argument; cancelling
    // goes to the separate cancel listener.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is read again rather than taken from resultCode.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                // Both values must still be set; if they were reset in between there is nothing to
                // resume.
                if (this.pendingGroup != -1 && this.pendingItemId != -1) {
                    this.requestRingtonePermission(this.pendingGroup, this.pendingItemId);
                }
            }
            else {
                this.pendingGroup = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // The pause button shows only while the service is playing this screen's list; playback of
    // another list shows the play button here.
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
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
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be read and
    // written.
    private static boolean isExternalStorageReady() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Only a device that reports PHONE_TYPE_NONE counts as lacking a phone; a missing
    // TelephonyManager counts as having one. A device without one gets no ringtone menu entry and
    // is refused type 1.
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks in order: storage mounted, playlist present, index valid, not a live stream, and for
    // type 1 a phone; each failure ends in a toast. Otherwise SetRingtoneService does the work
    // from the item, the playlist folder and the type.
    private void setAsRingtone(int clickedItem, int type) {
        if (isExternalStorageReady()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(clickedItem)) {
                    audioItem = this.playlist.getItem(clickedItem);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = this.getRingtoneTypeName(type);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((!this.hasPhoneRadio()) && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneTypeName = this.getRingtoneTypeName(type);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    // Turns a RingtoneManager type into its display name. Only 1, 2 and 4 are accepted, so
    // setAsRingtone must only receive those values.
    private String getRingtoneTypeName(int type) {
        int name;
        switch (type) {
            case 1: {
                name = R.string.ringtone;
                break;
            }
            case 2: {
                name = R.string.notification_sound;
                break;
            }
            case 4: {
                name = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(name);
    }

    // True only when the cache service is bound, the name is non-empty and a file exists at the
    // path the service builds from it; CacheSyncTask uses this to check cache states against
    // storage.
    private boolean isCachedFile(String fileURL) {
        return (this.audioCacheService != null) && (fileURL != null && fileURL.length() > 0) && new File(this.audioCacheService.getCachePath(fileURL)).exists();
    }

    // True when newHtml is non-null and differs from lastBadHtml. onPrepareDialog uses it to skip
    // a stream info fetch for a string that last failed and to show empty info at once.
    private boolean isNewHtml(String newHtml) {
        boolean newHtmlFlag = false;

        if ((newHtml != null) && !newHtml.equals(this.lastBadHtml)) {
            newHtmlFlag = true;
        }

        return newHtmlFlag;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the control strip buttons. Transport buttons go to the service as start intents,
    // while next and previous only move the local cursor when the service holds another list.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands this screen's list to the service first, so pressing it switches the
            // service away from any other list.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index goes as TRACK_INDEX; with no playlist, index 0 is sent.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604092_af67e01b5a");
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.next) {
                // When the service holds this list it moves the track itself; otherwise only the
                // local cursor moves and the rows are redrawn to show it, without playing
                // anything.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
            else if (viewId == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. No playlist or no mode
                // counts as OFF, so the first tap then gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    // Builds the long-press menu for a row. An invalid index gives an empty menu; the sound and
    // share entries depend on the can* flags, and the ringtone entry also on hasPhoneRadio.
    @Override
    public void onCreateContextMenu(ContextMenu menu, int clickedItem) {
        if (this.playlist != null && this.playlist.isValidIndex(clickedItem)) {
            AudioItem audioItem = this.playlist.getItem(clickedItem);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists.
                menu.add(CONTEXT_MENU_UPDATE_TRACK_INFO, clickedItem, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.canSetRingtone && this.hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE, clickedItem, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.canSetNotificationSound) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, clickedItem, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.canSetAlarmSound) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, clickedItem, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.canShare) {
                menu.add(CONTEXT_MENU_SHARE, clickedItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Routes a context action by group id, with the item id as the playlist index. Each known
    // group returns true even when its checks fail and nothing happens; unknown groups and item id
    // -1 go to the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId != -1) {
            int group = item.getGroupId();
            switch (group) {
                case CONTEXT_MENU_RINGTONE: {
                    if (this.canSetRingtone) {
                        // Sound actions pass two gates: WRITE_SETTINGS first
                        // (requestWriteSettingsPermission, then onActivityResult), then storage
                        // (requestRingtonePermission), which ends in setAsRingtone.
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(CONTEXT_MENU_RINGTONE, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                        }
                    }

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (this.canSetNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        }
                    }

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND: {
                    if (this.canSetAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                        }
                    }

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    if (this.canShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Empty text from describeNowPlaying falls back to the station
                                // name from StationNames with appNameId.
                                String desc = this.describeNowPlaying(audioItem);
                                if (desc.length() == 0) {
                                    String appName = StationNames.getName(this, this.appNameId);
                                    desc = this.getString(R.string.listening_to, appName);
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", desc);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    handled = true;
                    break;
                }
                // Plays a downloadable, non-live track by downloading it into the cache and
                // handing the cache service a PendingIntent for the PLAY action. That intent
                // carries the index, player type, playlist id, manager action prefix, an optional
                // title and a further PendingIntent that reloads the playlist file.
                case CONTEXT_MENU_PLAY: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next; with
                            // flags 0, an intent equal to an existing one under the same code
                            // would return that one and keep its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            }

                            Intent loadIntent = Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1628604092_af67e01b5a_playlist.json");
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // A bound cache service downloads directly; otherwise the DOWNLOAD
                                // intent starts it with the same autoplay PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingPlay);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604092_af67e01b5a");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_UPDATE_TRACK_INFO: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Only the item is stored here; showing dialog 3 leads to
                            // onPrepareDialog, which starts the fetch.
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_CACHE_DOWNLOAD: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Live streams and undownloadable items are ignored, and AUTOPLAY false
                        // means the file is only downloaded.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                            else {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_CACHE_CANCEL: {
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                }
                // For the current track of the service's list, playback is stopped first and then
                // its stored position zeroed when the cache service is bound; other tracks only
                // get their stored progress set to 0, which needs the bound cache service. Rows
                // are redrawn only when something was done.
                case CONTEXT_MENU_RESET_POSITION: {
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean changed = false;
                        boolean isCurrentTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId));
                        if (isCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                // Both entries start the track at once through playTrack.
                case CONTEXT_MENU_PLAY_NEXT:
                case CONTEXT_MENU_PLAY_NOW: {
                    this.playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604092_af67e01b5a");
                    handled = true;
                    break;
                }
                // Pause and stop act only on the current track of the list the service holds; for
                // any other row nothing is sent.
                case CONTEXT_MENU_PAUSE: {
                    if ((this.audioService != null) && (this.playlist != null)
                            && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (this.audioService != null && this.playlist != null
                            && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    handled = true;
                    break;
                }
                // Deletes the cached file directly through a bound cache service, or by starting
                // the service with a DELETE intent.
                case CONTEXT_MENU_CACHE_DELETE: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                            else {
                                this.audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1628604092_af67e01b5a_activity_title);

        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID makes the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        SeekBar seekBarView = (SeekBar) this.findViewById(R.id.seekbar);
        this.seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(this.seekListener);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = StationNames.getDefaultIndex(this);
        }

        boolean pendingTrackInfo = false;
        // Saved values, under the keys onSaveInstanceState writes, bring back the dialog contents,
        // the refresh state and the title text.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was running when the screen was torn down.
            if (this.pendingTrackItem != null) {
                pendingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Intent extras are read only on first creation, so a recreated screen does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // With no playlist-manager status yet, this decides whether the track list needs the
        // manager. An expandable list is loaded from the saved file with a maximum age of one day
        // The age is 0 instead while track info is showing or
        // being fetched.
        if (!Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628604092_af67e01b5a_track_types, R.array.Shoutcastradio_1628604092_af67e01b5a_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = (!this.showingTrackInfo) && !pendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A list that cannot expand is built at once from the station's resource arrays,
                // with repeat OFF and the saved shuffle mode, and shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628604092_af67e01b5a/radio_playlist_85";
                builder = builder.addTracks(this, R.array.Shoutcastradio_1628604092_af67e01b5a_track_files, R.array.Shoutcastradio_1628604092_af67e01b5a_track_titles, R.array.Shoutcastradio_1628604092_af67e01b5a_track_descriptions, R.array.Shoutcastradio_1628604092_af67e01b5a_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is busy: on first creation refresh availability is recomputed, while
            // after recreation the saved values stand. An expansion in progress shows the refresh
            // progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628604092_af67e01b5a_track_types, R.array.Shoutcastradio_1628604092_af67e01b5a_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no swatch text color yet, so the theme's toolbar text color is applied.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched; other
        // ids go to the superclass.
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog clears the flag so onSaveInstanceState stops
                        // recording it as open.
                        Shoutcastradio_1628604092_af67e01b5a.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Shoutcastradio_1628604092_af67e01b5a.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running fetch with interruption and removes the
                        // dialog so the next request builds it anew; with no task, cancelling only
                        // dismisses it.
                        if (Shoutcastradio_1628604092_af67e01b5a.this.trackInfoTask != null) {
                            Shoutcastradio_1628604092_af67e01b5a.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1628604092_af67e01b5a.this.trackInfoTask = null;
                            Shoutcastradio_1628604092_af67e01b5a.this.pendingTrackItem = null;
                            Shoutcastradio_1628604092_af67e01b5a.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share becomes a toolbar action when showShareAction is set, and refresh is kept only
        // when needRefreshAction says the list needs it.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (!this.needRefreshAction) {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is applied now that refreshMenuItem is
            // known.
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference before
        // the activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case MENU_ITEM_REFRESH: {
                // The scroll position is saved first, then the manager is asked to rebuild the
                // list from resources.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628604092_af67e01b5a");
                handled = true;
                break;
            }
            case MENU_ITEM_REPEAT_ALL: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case MENU_ITEM_REPEAT_OFF: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case MENU_ITEM_REPEAT_SINGLE: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.share: {
                // Share text comes from the service when it has a track, else from the list's
                // current item, else it names the station.
                String song = "";
                if ((this.audioService != null) && (this.audioService.hasCurrentTrack())) {
                    String trackTitle = this.audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a song title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        song = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    // A remote item adds its URI after a space: now-playing text "Song" gives the
                    // listening_to text for "Song", a space and the URI.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (song.length() > 0) {
                            song += " ";
                        }

                        song += audioItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    song = this.describeNowPlaying(this.playlist.getCurrentItem());
                }

                if (song.length() == 0) {
                    String appName = StationNames.getName(this, this.appNameId);
                    song = this.getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", song);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case MENU_ITEM_SHUFFLE_OFF: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case MENU_ITEM_SHUFFLE_ON: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Items left unhandled, including those that set handled to false, are offered to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the first fully visible row and the list's state and current index to this
        // activity's preferences.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog: for id 2 the sections are filled from the trackInfo fields,
        // and for id 3 the fetch for pendingTrackItem is started.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the flag or the inflated view there is nothing to fill.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
            }
            else {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistSep = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider and a text view, all three hidden
                // together when its field is null or empty.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if (artistSep != null) {
                        artistSep.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistSep != null) {
                        artistSep.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                View albumSep = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumSep != null) {
                        albumSep.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumSep != null) {
                        albumSep.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                View yearSep = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (yearSep != null) {
                        yearSep.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (yearSep != null) {
                        yearSep.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                else {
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

                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descSep = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descSep != null) {
                        descSep.setVisibility(View.VISIBLE);
                    }

                    if (descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // before that the text height is not known and the saved offset could
                            // not be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1628604092_af67e01b5a.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descSep != null) {
                        descSep.setVisibility(View.GONE);
                    }

                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            if (id != 3) {
                return;
            }

            final AudioItem pendingItem = this.pendingTrackItem;

            if (pendingItem != null) {
                // Live streams use StreamInfoTask unless the same string last failed; then the
                // dialog opens at once with empty info, showing only the item's own title and
                // description.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackDownloadListener(this, pendingItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.uri});
                    }
                    else {
                        this.showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                }
                else {
                    // Other items have their tags read: assets from the APK through a file
                    // descriptor, anything else by URI.
                    this.pendingTrackItem = pendingItem;
                    TrackInfoCallback cb = new TrackInfoFetchCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(cb);

                        this.trackInfoTask = assetInfoTask;
                        try {
                            // The asset path is the playlist folder plus the URI, so folder
                            // "radio/list" and URI "a.mp3" give "radio/list/a.mp3". A null or
                            // empty folder leaves the URI as it is.
                            String fileName = pendingItem.uri;
                            String albumFolder = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if ((albumFolder != null) && (!"".equals(albumFolder))) {
                                fileName = albumFolder + "/" + fileName;
                            }

                            // openFd throws IOException when the file is missing or is stored
                            // compressed in the APK.
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // On failure the dialog still opens, showing the item's own title and
                            // description.
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Shoutcastradio_1628604092_af67e01b5a.this.removeDialog(3);
                                        Shoutcastradio_1628604092_af67e01b5a.this.applyTrackInfo(pendingItem, StreamInfo.empty());
                                        Shoutcastradio_1628604092_af67e01b5a.this.showingTrackInfo = true;
                                        Shoutcastradio_1628604092_af67e01b5a.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(cb);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else {
                // No item to look up: the progress dialog is closed and a no_current_track toast
                // shown. Posting lets the current showDialog(3) call finish before the dialog is
                // removed.
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Shoutcastradio_1628604092_af67e01b5a.this.removeDialog(3);
                            Shoutcastradio_1628604092_af67e01b5a.this.makeToast(Shoutcastradio_1628604092_af67e01b5a.this.getString(R.string.no_current_track));
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context menu groups passed in requestRingtonePermission
        // and map to RingtoneManager types 1, 2 and 4; pendingItemId names the track.
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted; 0 is
                // PackageManager.PERMISSION_GRANTED.
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setAsRingtone(this.pendingItemId, 1);
                }

                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setAsRingtone(this.pendingItemId, 2);
                }

                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setAsRingtone(this.pendingItemId, 4);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending action is cleared after any result, granted or not.
        this.pendingGroup = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back to a stopped screen, an expandable list follows the manager's status:
        // EXPANDED reruns the expansion, SAVED reloads the file with a one-day age, any other
        // status does nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info and refresh state that onCreate reads back, under the same keys.
        super.onSaveInstanceState(outState);

        // Saving the item under GettingTrackInfo lets a recreated screen notice the fetch that was
        // running.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Reads the player type, binds both services, registers the three local receivers that
        // onStop unregisters, and brings the controls up to date.
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 3. Binding
            // creates the service if needed.
            Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // bindService returns true once binding has started, so a bind that fails to start is
            // tried again on the next onStart.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when not already held; onStop unregisters and nulls
        // them so the next onStart registers afresh.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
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

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // onStop dropped the seek bar reference, so it is looked up again.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        this.updatePlaybackState();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable list, cancels the cache sync, unbinds both services,
        // unregisters the receivers and stops the time updates.
        super.onStop();
        // The save is skipped while the manager is already saving.
        if ((this.playlistExpandable) && (!Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.isSaving(this))) {
            this.savePlaylistToFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding when only bindRequested is set covers a bind whose connection has not come
        // back yet.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Position ticks posted through the time view are removed.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.stopBlink();
        // Dropping the title view makes the next updatePlaybackState set the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // -1 means no swatch color; then only the text colors are reapplied.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1628604092_af67e01b5a_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText as well as shown, so it can be saved and compared later.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    // Stops blinking and leaves the elapsed time visible
    private void stopBlink() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void resetProgress() {
        // Resets seek bar and time to zero, looking up the seek bar again if onStop dropped it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    private void setTimeText(String text) {
        // The time view is found on first use; if the layout has none, the text is not shown.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void updatePlaybackState() {
        // Brings the controls in line with the service, but only while the service holds this
        // screen's list.
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is set only when no title view is cached; playTrack and onStop clear
                // the cache to force a refresh.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Removing first keeps repeated calls from queuing a second copy of the tick
                // through this view.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void playTrack(int playlistIndex) {
        // Makes playlistIndex the current track, hands the list to the service and sends a PLAY
        // start intent for it. The item comes from the adapter, so nothing plays before
        // refreshPlaylistView has set one, or without a bound service.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem trackToPlay = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;

        if ((trackToPlay != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlistIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackState show the new track's title.
            this.trackTitleView = null;

            // If not yet bound, the play intent also binds, and onServiceConnected then updates
            // the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackState();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service's list is the same playlist as this screen's, whatever the
        // player's state; false without either side.
        return (this.audioService == null || this.playlist == null) ?
                false :
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applies the shuffle mode to the local list and to whatever list the service holds, and
        // stores it with commit so getShuffleMode reads it back at once.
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

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && !(message.isEmpty())) {
            this.makeToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // Sets the repeat mode in the service and the local list and stores it for
        // getRepeatModeDefault; a null or empty message shows no toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length()) > 0) {
            this.makeToast(message);
        }
    }

    private SharedPreferences getAppPreferences() {
        // Mode 0 is MODE_PRIVATE. This file is separate from getPreferences, which holds the list
        // scroll state.
        return this.getSharedPreferences(PODCAST_PREFERENCE_NAME, 0);
    }

    // Loaded and expanded playlists always get this mode: the saved one, else OFF.
    private Playlist.RepeatMode getRepeatModeDefault() {
        Playlist.RepeatMode modeDefault;
        // The only writer of PREF_REPEAT is setRepeatMode, which stores mode.name(), so valueOf
        // receives an enum name; with nothing stored, OFF is used.
        modeDefault = Playlist.RepeatMode.valueOf(this.getAppPreferences().getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
        return modeDefault;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // A stored mode wins; otherwise the local list, then the service, then SEQUENTIAL supply
        // it. onCreate calls this before any list exists.
        String saved = this.getAppPreferences().getString(PREF_SHUFFLE, null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628604092_af67e01b5a_playlist.json");
        // The list reaches the manager through its static setCurrentPlaylist; the intent carries
        // only the file name.
        Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void applyToolbarColors(int textColorFromToolbarSwatch) {
        // -1 means no swatch text color, so the theme's toolbar text color is used when the theme
        // defines one; otherwise toolbarColor keeps its previous value.
        if (textColorFromToolbarSwatch == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColorFromToolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarColor = textColorFromToolbarSwatch;
            }
        }
        else {
            this.toolbarColor = textColorFromToolbarSwatch;
        }

        // The accent starts equal to the text color and is replaced by the theme's accent, with
        // that color as fallback.
        this.toolbarAccentColor = this.toolbarColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and paints it wholly in the tint.
            playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColor);
        }

        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshPlaylistView() {
        // Attaches the list to the RecyclerView, restores the saved scroll and then runs any
        // pending autoplay.
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and menu listener; later calls
        // only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_shoutcastradio_1628604092_af67e01b5a));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayIndex >= 0) {
                boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on another list, so
                // a playing track or this list's paused track is left alone. The request is used
                // up either way: with the service paused on this list, autoPlayIndex 4 is cleared
                // without playing.
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && !isPlaying)) {
                    this.playTrack(this.autoPlayIndex);
                }

                this.autoPlayIndex = -1;
            }
            else if (this.autoPlayFirst) {
                boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && !isPlaying)) {
                    this.playTrack(0);
                }
            }
            else {
                // Without a request there is nothing to clear.
                return;
            }

            this.autoPlayFirst = false;
        }
    }


    private void saveListState() {
        // Stored in this activity's own preferences, which restoreListPosition reads; the playback
        // state and current index are stored only when a list exists.
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the stored row, or to the top when none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void expandPlaylist() {
        // Asks the manager to build the list from the station's resource arrays and save it
        // afterwards; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628604092_af67e01b5a/radio_playlist_85";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // An empty list with this station's name, source, modes and owner is placed in the manager
        // first, and the track arrays follow as resource ids.
        Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628604092_af67e01b5a_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628604092_af67e01b5a_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628604092_af67e01b5a_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628604092_af67e01b5a_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628604092_af67e01b5a_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Progress stays on until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        this.showRefreshAction();
    }

    // Shows progress on the refresh action, or remembers to do so once the menu exists
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }

        this.startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    @Override
    public void onItemClick(final int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);

        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628604092_af67e01b5a");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings cache states in line with the files on storage and the player's state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose playlist and services are read; it must be set before the task runs.
         */
        Shoutcastradio_1628604092_af67e01b5a activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // While NetworkState.isWifi() is false, every cached flag is cleared and every
                // DOWNLOADED entry falls back to NONE.
                boolean mediaAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone is unmarked.
                                if (cacheItem.cached) {
                                    if (!(mediaAvailable && this.activity.isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked cached becomes cached when
                                    // its file exists, otherwise it drops to NONE.
                                    if (mediaAvailable && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again while connected; these do not
                                // count as a change.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A play state left on any item that is not the service's
                                    // current one becomes STOPPED.
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // entry is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached flags are reconciled.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry with its file still present is left untouched
                                    // and counts as no change.
                                    if (mediaAvailable && this.activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (mediaAvailable && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = ((Boolean) result);
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Shoutcastradio_1628604092_af67e01b5a.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an AudioService.PlaybackState name; valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title, the pause button and a zeroed position.
                        if (Shoutcastradio_1628604092_af67e01b5a.this.audioService != null) {
                            Shoutcastradio_1628604092_af67e01b5a.this.setTrackTitle(Shoutcastradio_1628604092_af67e01b5a.this.audioService.getNowPlayingText());
                        }

                        Shoutcastradio_1628604092_af67e01b5a.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1628604092_af67e01b5a.this.stopBlink();
                        if (Shoutcastradio_1628604092_af67e01b5a.this.seekBar != null) {
                            Shoutcastradio_1628604092_af67e01b5a.this.seekBar.setProgress(0);
                        }

                        Shoutcastradio_1628604092_af67e01b5a.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Shoutcastradio_1628604092_af67e01b5a.this.resetProgress();
                        Shoutcastradio_1628604092_af67e01b5a.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1628604092_af67e01b5a.this.stopBlink();
                        // The title is blanked, unless it already shows the no_track placeholder.
                        if ((Shoutcastradio_1628604092_af67e01b5a.this.statusText != null) && !Shoutcastradio_1628604092_af67e01b5a.this.statusText.equals(Shoutcastradio_1628604092_af67e01b5a.this.getString(R.string.no_track))) {
                            Shoutcastradio_1628604092_af67e01b5a.this.setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // updatePlaybackState restarts the one-second position loop.
                        Shoutcastradio_1628604092_af67e01b5a.this.updatePlaybackState();
                        Shoutcastradio_1628604092_af67e01b5a.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1628604092_af67e01b5a.this.stopBlink();
                        break;
                    case Paused:
                        // Paused keeps the position shown and blinks the time.
                        Shoutcastradio_1628604092_af67e01b5a.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1628604092_af67e01b5a.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast so their play state follows.
                RecyclerView.Adapter adapter = Shoutcastradio_1628604092_af67e01b5a.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1628604092_af67e01b5a.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1628604092_af67e01b5a.this.seekBar.setProgress(position);
                    Shoutcastradio_1628604092_af67e01b5a.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1628604092_af67e01b5a.this.setTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; real text that arrives while the
                // service is stopped blanks the title unless it already shows the placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if ((Shoutcastradio_1628604092_af67e01b5a.this.audioService != null)
                            && (Shoutcastradio_1628604092_af67e01b5a.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (Shoutcastradio_1628604092_af67e01b5a.this.statusText != null)
                            && !Shoutcastradio_1628604092_af67e01b5a.this.statusText.equals(Shoutcastradio_1628604092_af67e01b5a.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = Shoutcastradio_1628604092_af67e01b5a.this.getString(R.string.no_track);
                }

                Shoutcastradio_1628604092_af67e01b5a.this.setTrackTitle(nowPlaying);
                return;
            }

            // Only ERROR reaches the body; TRACK_CHANGED and unknown actions change nothing.
            if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Shoutcastradio_1628604092_af67e01b5a.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean attachToService = true;
            if (loaded) {
                // The service may take the new list only if it exists and holds no list or the
                // same playlist as the one being replaced; this is decided before the swap.
                if (Shoutcastradio_1628604092_af67e01b5a.this.audioService == null
                        || Shoutcastradio_1628604092_af67e01b5a.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1628604092_af67e01b5a.this.audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1628604092_af67e01b5a.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Shoutcastradio_1628604092_af67e01b5a.this.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1628604092_af67e01b5a.this.getShuffleMode();
                // The loaded playlist gets the saved repeat mode and the current shuffle mode.
                // After it is swapped in, it is saved back to file and the controls are refreshed.
                Playlist loadedPlaylist = Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1628604092_af67e01b5a.this.playlist = loadedPlaylist;
                    Shoutcastradio_1628604092_af67e01b5a.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1628604092_af67e01b5a.this.playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs with this.playlist already replaced, so it compares the
                    // service's list with the new list itself.
                    Shoutcastradio_1628604092_af67e01b5a.this.applyPlaylist(Shoutcastradio_1628604092_af67e01b5a.this.playlist);
                    Shoutcastradio_1628604092_af67e01b5a.this.refreshPlaylistView();
                    // The loaded list, now carrying the preference modes, is written back to the
                    // file.
                    Shoutcastradio_1628604092_af67e01b5a.this.savePlaylistToFile();
                    if (attachToService) {
                        Shoutcastradio_1628604092_af67e01b5a.this.audioService.setPlaylist(Shoutcastradio_1628604092_af67e01b5a.this.playlist);
                        Shoutcastradio_1628604092_af67e01b5a.this.audioService.playerType = 3;
                    }

                    Shoutcastradio_1628604092_af67e01b5a.this.updatePlaybackState();
                    if (Shoutcastradio_1628604092_af67e01b5a.this.audioService != null
                            && Shoutcastradio_1628604092_af67e01b5a.this.isPlayingPlaylist()
                            && Shoutcastradio_1628604092_af67e01b5a.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1628604092_af67e01b5a.this.startBlink();
                    }
                }

                return;
            }

            // No usable file: the list is rebuilt from resources instead.
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Shoutcastradio_1628604092_af67e01b5a.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Shoutcastradio_1628604092_af67e01b5a.this.audioService == null
                        || Shoutcastradio_1628604092_af67e01b5a.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1628604092_af67e01b5a.this.audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1628604092_af67e01b5a.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Shoutcastradio_1628604092_af67e01b5a.this.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1628604092_af67e01b5a.this.getShuffleMode();
                Playlist expandedPlaylist = Shoutcastradio_1628604092_af67e01b5a_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Shoutcastradio_1628604092_af67e01b5a.this.playlist = expandedPlaylist;
                    Shoutcastradio_1628604092_af67e01b5a.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1628604092_af67e01b5a.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1628604092_af67e01b5a.this.applyPlaylist(Shoutcastradio_1628604092_af67e01b5a.this.playlist);
                    Shoutcastradio_1628604092_af67e01b5a.this.refreshPlaylistView();
                    // No save here, since the expand request asked the manager to save afterwards.
                    if (attachToService) {
                        Shoutcastradio_1628604092_af67e01b5a.this.audioService.setPlaylist(Shoutcastradio_1628604092_af67e01b5a.this.playlist);
                        Shoutcastradio_1628604092_af67e01b5a.this.audioService.playerType = 3;
                    }
                }

                // Progress ends even when the manager had no list to give.
                Shoutcastradio_1628604092_af67e01b5a.this.hideRefreshAction();
                return;
            }

            if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev513556.app519050.Shoutcastradio_1628604092_af67e01b5a.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING is
                    // acted on, to end the refresh progress.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1628604092_af67e01b5a.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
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
     * Passes stream info for one item to showTrackInfo and keeps the failed page for codes -3 and
     * -1. (Nested: the top-level name is Radio251805's; the body is this station's, from
     * Shoutcastradio_1628604092_af67e01b5a$15.java.)
     */
    static final class TrackDownloadListener implements StreamInfoTask.DownloadListener {

        /**
         * Strong reference to the screen, kept for as long as the fetch holds this listener.
         */
        final Shoutcastradio_1628604092_af67e01b5a activity;

        final AudioItem item;

        TrackDownloadListener(Shoutcastradio_1628604092_af67e01b5a caller, AudioItem item) {
            this.activity = caller;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            // showTrackInfo posts to the main thread, so this callback may arrive on any thread.
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int status) {
            // Storing the page lets isNewHtml suppress a new fetch for the same string on the next
            // request; any other status keeps the earlier value.
            if (status == -3 || status == -1) {
                activity.lastBadHtml = html;
            }
        }
    }
}
