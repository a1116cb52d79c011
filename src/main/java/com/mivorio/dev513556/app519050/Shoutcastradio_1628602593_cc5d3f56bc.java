/*
 * Shows a radio playlist as a list with play, pause, stop and seek controls, driving playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or loaded and expanded by a PlaylistManager
 * service, whose broadcasts PlaylistManagerReceiver turns into a new playlist that is then handed
 * to the playback service. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters, so those two calls must stay paired.
 * Commands reach the player as startService intents, and its state broadcasts update the title,
 * time text, seek bar and list rows.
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

/**
 * Acts as click listener for the control buttons and as item click and context menu listener for
 * the PlaylistAdapter; the ids the adapter passes back are playlist indexes, which playTrack and
 * onCreateContextMenu use directly.
 */
public class Shoutcastradio_1628602593_cc5d3f56bc extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One checker shared by all instances of this activity; isParentReachable asks it about the
     * "material" key with the current activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Index of the station whose name fills the share text when no track can be described; -1
     * means unset, and onCreate then replaces it with the default from StationNames.
     */
    int sourceId = -1;
    
    /**
     * Request code 1, 2 or 3 of a ringtone, notification or alarm request that is waiting on a
     * permission step, or -1 when none is pending; it has to outlive the trip through the settings
     * screen and the permission dialog.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the item waiting to be set as a sound, paired with permissionRequestCode;
     * the result, denial and cancel paths reset both to -1 together.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, created on the first message.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and text; applyTheme replaces this start value from the toolbar
     * theme or from its argument.
     */
    private int textColor = -536870913;
    /**
     * Starts as a copy of textColor in applyTheme and is replaced by the toolbar theme's accent
     * when that theme resolves.
     */
    private int accentColor = -536870913;
    /**
     * Background colour of the controls, taken from the toolbar swatch when one is reported.
     */
    private int toolbarColor;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bind to the audio service is outstanding and after a disconnect, so onStart does
     * not bind a second time and onStop still unbinds.
     */
    private boolean bindRequested = false;
    /**
     * Playback service reference; it stays set after a disconnect and is dropped in onDestroy,
     * which is why most uses test it for null or go through isPlaylistActive.
     */
    private AudioService audioService;
    /**
     * cacheBound is set from the bindService return value in onStart, so it can be true before
     * cacheService arrives; callers therefore test cacheService itself for null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Context menu switches: each gates both adding the entry in onCreateContextMenu and acting on
     * it in onContextItemSelected. With these start values only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the options menu pins the share action to the toolbar or removes it.
     */
    private boolean shareActionVisible = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick, so the first
     * tick hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Cache reconciliation pass started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Local receivers created and registered in onStart and set back to null in onStop; the null
     * checks there keep each one registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity on the UI thread, so runnables posted to it from track info
     * results touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Text for the track info dialog; showTrackInfo or the asset error path fills these before
     * showDialog(2), and onSaveInstanceState keeps them so the dialog can be rebuilt after
     * recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled on each
     * onPrepareDialog.
     */
    private View infoView;
    /**
     * Vertical scroll of dialog 2's description; read from the live view when saving state and
     * reapplied after the dialog is laid out.
     */
    int scrollY;
    /**
     * Item whose info is being fetched for dialog 3; restored from saved state, and cleared once a
     * result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for dialog 3, kept so cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream url that isNewUrl treats as already failed, restored from saved state; volatile makes
     * each write visible to reads on other threads.
     */
    volatile String lastFailedUrl;
    /**
     * Track index requested by the launch intent, -1 when none; consumed once by whichever of
     * onServiceConnected or updateListAdapter first has both the playlist and the service.
     */
    private int autoPlayIndex = -1;
    /**
     * Request to start track 0 once playlist and service are both present; an explicit
     * autoPlayIndex takes precedence over it.
     */
    private boolean playFirstPending;
    private TrackInfoHolder playlistWatcher;
    /**
     * Whether the playlist comes from PlaylistManager rather than straight from resource arrays;
     * it decides loading in onCreate, re-checking in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item while the menu keeps it, else null.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it then. Saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible; saved so a recreated activity knows it, and so
     * onSaveInstanceState reads the scroll offset from the dialog.
     */
    boolean showingTrackInfo;
    private TextView timeView;
    /**
     * Last text given to setTitleText, kept even when the view is missing so it can be saved and
     * compared with the no_track text.
     */
    private String trackTitle;
    /**
     * Cached title view; setting it to null makes updateNowPlayingUi take the title from the
     * service again.
     */
    private TextView trackTitleView;

    /**
     * Playlist shown in the list; it may be replaced by the service's equal playlist or by one
     * from PlaylistManager, and is then handed back to the service.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Connection for the playback service; a connection brings the activity's and the service's
     * playlists together and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; the code below checks the
            // result for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindRequested = false;

            // Refresh the controls first, so title, time and play/pause buttons reflect what the
            // service is doing now.
            updateNowPlayingUi();
            // A paused service playing this playlist makes the time text blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Reconcile the two playlists: an empty service list receives ours, an equal one
            // replaces ours so both sides share one object, and a different one is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist yet; hand it ours
                    audioService.setPlaylist(playlist);
                    // As at the other hand-offs in this class, the service gets player type 3
                    // together with the playlist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    boolean tracksEqual = playlist.isSamePlaylist(servicePlaylist);
                    if (tracksEqual) {
                        // Adopting the service's instance means index changes made by either side
                        // are seen by both; the adapter is pointed at the same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A launch request to play a track runs here if updateListAdapter has not consumed
                // it yet; both pending flags are cleared so a later reconnect does not replay it.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value until onDestroy.
            serviceBound = false;
            // Left set so onStart skips a fresh bind while the system can reconnect, and onStop
            // still calls unbindService.
            bindRequested = true;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Connection for the cache service; each connection starts one cache sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected and the per-activity file merged before the sync
            // task starts, because doInBackground reads activity.cacheService and its records.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Shoutcastradio_1628602593_cc5d3f56bc_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1628602593_cc5d3f56bc.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistWatcher = null;
        }
    };

    /**
     * Each tick alternates the time text between visible and invisible; every caller that stops
     * the timer sets the time text visible again so it does not stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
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
            // Seeking reaches the service only while it plays this playlist; otherwise the
            // listener gets null.
            return isPlaylistActive() ? audioService : null;
        }
    };
    /**
     * Polls the playback position once a second: each run shows the position and posts itself
     * again one second later only while the service is playing, so it ends on its own after pause
     * or stop. It posts on the seek bar when there is one, else on the time view, from which
     * onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year) uri" from the fields that are present,
     * wrapped in listening_to. For example title "Song", album "A", no artist and year "1999" give
     * "Song (A, 1999)". A shareable uri is added after a space. An item without a title uses its
     * uri alone. A null item, or one with neither, gives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            // A title selects the detailed form; otherwise the uri stands in for the whole
            // description.
            trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses hold the present fields in album, artist, year order with comma
                // separators; for example artist "B" and year "2001" without an album give "(B,
                // 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", "+artist;
                        }
                        if (hasYear) {
                            trackName += ", "+year;
                        }
                    }
                    else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", "+year;
                        }
                    }
                    else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                // Only items that report a shareable uri get it appended, separated by one space.
                if (item.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            }
            else {
                // Without a title, a null or empty uri leaves the text empty, which callers
                // replace with the station name.
                trackName = item.uri;
                if (trackName == null || trackName.length() <= 0) {
                    trackName = "";
                }
            }
        }
        // Empty text is returned unwrapped so callers can detect it with length() == 0.
        if (trackName.length() > 0) {
            trackName = getString(R.string.listening_to, trackName);
        }
        return trackName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1628602593_cc5d3f56bc_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category for analytics, the same "Radio" used by the logEvent calls in this class.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-cases the category and adds the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Second step of a sound request, after the write-settings step: it records the code and item,
     * then acts at once when storage write is already granted, shows a rationale dialog whose OK
     * asks the system, or asks the system directly. A system answer arrives in
     * onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Rationale path: OK requests the permission with the stored code, while Cancel or
            // dismissing the dialog abandons the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because the listener
                                // runs later; both hold the same code at this point.
                                ActivityCompat.requestPermissions(Shoutcastradio_1628602593_cc5d3f56bc.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                this.showConfirmDialog(msg, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Already granted: codes 1, 2 and 3 map to ringtone, notification and alarm, matching
            // the context menu groups, and the pending state is cleared at once.
            switch (requestCode) {
                case 1: setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(itemId, RingtoneManager.TYPE_ALARM); break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService set and error broadcasts.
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
     * Asks the PlaylistManager service to load the saved playlist file, passing the largest age in
     * milliseconds the saved copy may have; PlaylistManagerReceiver handles the LOADED and
     * NOT_LOADED broadcasts, and NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(this, Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.class);
        intent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628602593_cc5d3f56bc_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** The track info helpers: the finished task is let go. */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    /** No item is waiting for track info any more. */
    void resetTrackInfoState() {
        pendingItem = null;
    }

    /**
     * Only rewinds the saved scroll, so the next info dialog opens at the top of the description.
     */
    void fillTrackInfo() {
        scrollY = 0;
    }

    /**
     * Result step of a track info fetch: it forgets the task and item at once, then posts the
     * dialog work to the handler so removing dialog 3 and showing dialog 2 run on the UI thread
     * whichever thread calls this. onPrepareDialog then fills dialog 2 from the fields set here.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem audioItem = item;
            final StreamInfo streamInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    String newline = System.getProperty("line.separator");
                    // Stream details are used only for a real result; the shared empty value,
                    // compared by identity, gets the plain title.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // The current song follows after a blank line; for example title "Jazz"
                        // and song "Tune" give "Jazz", two line separators, then "Tune".
                        infoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + newline+newline + streamInfo.getSongTitle() : audioItem.title;
                        // The status line reads online for any nonzero status and offline for 0,
                        // followed by listener counts, peak, maximum and bitrate, one per line.
                        shoutcastInfo = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        infoTitle = audioItem.title;
                    }
                    infoShoutcast = shoutcastInfo;
                    // Stream info has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view; when the menu is not
     * built yet it only sets refreshSpinning so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears the deferred request in both cases.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the playback service is known, with what it is playing; it returns whether any
     * record changed so onPostExecute can redraw the list. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1628602593_cc5d3f56bc activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Snapshots of the activity's fields; a null playlist or cache service makes the pass
            // do nothing and return false.
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            if (currentPlaylist != null && cacheService != null) {
                // Queued downloads are submitted again only while the network is connected.
                boolean cacheEnabled = NetworkState.isConnected();
                final AudioService service = activity.audioService;
                if (service != null) {
                    // The current item counts only when the service plays this same playlist;
                    // otherwise an empty item stands in for the comparison.
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (cacheService.contains(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                // A record marked cached whose file is gone is marked uncached.
                                if (cacheItem.cached) {
                                    boolean committedCacheFileExists = false;
                                    if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(cacheService.getCachePath(cacheItem.fileName));
                                        committedCacheFileExists = f.exists();
                                    }
                                    if (!committedCacheFileExists) {
                                        cacheService.setCached(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked cached is committed if
                                    // its file exists, or reset to NONE if not; either way the
                                    // list must redraw.
                                    boolean committedCacheFileExists = false;
                                    if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(cacheService.getCachePath(cacheItem.fileName));
                                        committedCacheFileExists = f.exists();
                                    }
                                    if (committedCacheFileExists) {
                                        cacheService.setCached(key, true);
                                    }
                                    else {
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Only downloadable items that are not live streams are queued
                                // again.
                                if (cacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // a stale playing state is reset unless the item is the one playing now
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record takes the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused; in any other state
                            // the loop moves on without marking a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the file checks run, and no playing state
                    // is touched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.contains(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean committedCacheFileExists = false;
                                    if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(cacheService.getCachePath(cacheItem.fileName));
                                        committedCacheFileExists = f.exists();
                                    }

                                    if (committedCacheFileExists) {
                                        // The file is still present, so nothing changed for this
                                        // item.
                                        continue;
                                    }
                                    cacheService.setCached(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Records that are neither cached nor DOWNLOADED need
                                        // nothing.
                                        continue;
                                    }
                                    boolean committedCacheFileExists = false;
                                    if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(cacheService.getCachePath(cacheItem.fileName));
                                        committedCacheFileExists = f.exists();
                                    }

                                    if (committedCacheFileExists) {
                                        cacheService.setCached(key, true);
                                    }
                                    else {
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so this unboxing does not meet
            // null; a cancelled task skips the redraw.
            Boolean changes = (Boolean) result;
            if (!isCancelled() && changes) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, which may be the same
     * object, stores it under PLAYLIST_MODE where getPlaybackOrder reads it first, and shows the
     * message only if it is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String displayMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getPlaybackOrder already sees the
                // new value.
                editor.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Same pattern for repeat: the service gets it through its setter, the playlist through its
     * field, and REPEAT_MODE is what the playlist receivers apply to newly loaded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing and the service's playlist
     * is ours. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if (isPlaying && isPlaylistActive()) {
            showPauseButton = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null url other than the last failed one; with no recorded failure every
     * non-null url counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service's list neither
     * matches the activity playlist nor is the same playlist as newPlaylist, the method returns
     * and the service keeps its own. Otherwise newPlaylist takes the selected index and the
     * playback state from the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list that matches the activity's playlist needs no index copy.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int selectedItemIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise that item is found in newPlaylist, by item
                    // first and by uri second, giving -1 if it is absent or there is no current
                    // item.
                    if (selectedItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            selectedItemIndex = newPlaylist.indexOf(currentAudioItem);
                            if (selectedItemIndex == -1) {
                                selectedItemIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            selectedItemIndex = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(selectedItemIndex)) {
                        newPlaylist.setCurrentIndex(selectedItemIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service has no playlist, the hand-off happens here directly, skipping the
            // index work.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestSettingsPermission. If the app may now
     * write settings and a request is pending, it moves on to the storage permission step with the
     * stored code and item; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as start commands; previous and next go to the
     * service only while it plays this playlist, otherwise they just move the selection in the
     * local playlist and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // start playing or resume playing
                if (audioService != null) {
                    // Play makes this activity's playlist the service's, then starts at its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628602593_cc5d3f56bc");
                }
            }
            else if (viewId == R.id.pause) {
                // pause playing
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                // stop playing
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // go to previous track
                if (isPlaylistActive()) {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // go to next track
                if (isPlaylistActive()) {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // toggle between shuffle and sequential order
                Playlist.ShuffleMode newMode = getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL
                        ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;
                // The toggle starts from the saved preference when there is one, so it follows the
                // last choice even on a new playlist.
                if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // set repeat mode: off, single track, all tracks
                Playlist.RepeatMode oldMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                switch (oldMode) {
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
    }

    /**
     * The item id carries the playlist index and the group id the action, as set up in
     * onCreateContextMenu. Handled groups return true even when a switch or a missing object
     * blocks the action; the -1 id and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Sound requests need the write-settings permission on API 23 and up first, then
            // storage permission; the group number doubles as the request code both steps carry.
            case 1:
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(1, itemId);
                    }
                    else {
                        requestStoragePermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(2, itemId);
                    }
                    else {
                        requestStoragePermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(3, itemId);
                    }
                    else {
                        requestStoragePermission(3, itemId);
                    }
                }
                break;
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    // Share text comes from describeTrack and falls back to the station name when
                    // that is empty.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String title = describeTrack(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case 6:
                // Track info: the item becomes pendingItem, and showDialog(3) makes
                // onPrepareDialog start the fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download track and play it when ready
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // With the same component and action, extras alone do not tell two
                        // PendingIntents apart, so a fresh request code keeps an earlier track's
                        // intent from being reused.
                        int pendingRequestCode = RequestCodes.next();

                        String title = item.title;
                        // The play command is built now but sent later: it is wrapped in a
                        // PendingIntent and given to the download together with a PendingIntent
                        // that reloads this playlist file, so playback can start once the file is
                        // ready.
                        Intent startServiceIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        startServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                        startServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            startServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        }
                        startServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty()) {
                            startServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1628602593_cc5d3f56bc_playlist.json");
                        startServiceIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startServicePendingIntent = PendingIntent.getService(this, pendingRequestCode, startServiceIntent, 0);
                        if (startServicePendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD start command with
                            // autoplay on.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, startServicePendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", startServicePendingIntent);
                                this.startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628602593_cc5d3f56bc");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download track without playing it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    // Same eligibility as the download-and-play case: downloadable and not a live
                    // stream.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 13: // clear track from cache; delete download
                // Cancelling needs the bound cache service; this case has no start-command
                // fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups play the chosen index and log a Play event.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628602593_cc5d3f56bc");
                break;
            case 16: // pause the selected track
                // Acts only when the chosen index is the current one in the playlist the service
                // is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop the selected track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // delete file from device storage
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    // When the item is the one playing, playback stops first; in both branches its
                    // saved progress is reset to 0 through the cache service, and the rows redraw
                    // once something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        updateAdapter = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updateAdapter = true;
                        }
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete file from disk cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.delete(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before buttons and seek bar are looked up,
     * saved state is restored before the playlist is chosen because it decides the load age, and
     * the playlist is then either built here from resource arrays or requested from
     * PlaylistManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1628602593_cc5d3f56bc_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout defines instead of giving it a new one.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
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
        seekBar = seekBarView;
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the layout that row changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An index set before onCreate is kept; otherwise the default station is used.
        if (sourceId == -1) {
            sourceId = StationNames.getDefaultIndex(this);
        }

        boolean startAtTop = false;
        // startAtTop becomes true when the info dialog was showing or a fetch was under way; such
        // a start loads the playlist with age 0.
        if (savedInstanceState != null) {
            startAtTop = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startAtTop;
            // The "LastBad7Html" key holds lastFailedUrl.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startAtTop = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTitleText(trackTitle);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay an autoplay
        // request.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // No load in progress: an expandable playlist is requested from PlaylistManager and the
        // refresh action shown; otherwise the playlist is built synchronously from the four
        // resource arrays and shown at once.
        if (!Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_types, R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24*60*60*1000 is 86,400,000 ms; while track info is showing or pending, 0 is
                // passed instead.
                long maxAge = !showingTrackInfo && !startAtTop ? 24*60*60*1000L : 0L; // 24 hours
                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628602593_cc5d3f56bc/radio_playlist_81";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_files,
                        R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_titles,
                        R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_descriptions,
                        R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_types);
                // A playlist built here takes the saved shuffle order and starts with repeat off.
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaybackOrder();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                updateListAdapter();
            }
        }
        else {
            // A load is already running: on a fresh start only decide whether refresh is needed,
            // and show the spinner if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_types, R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.isExpanding(this)) {
                // playlist is coming
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive the colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Negative adapter positions are ignored; any other plays that index and logs a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628602593_cc5d3f56bc");
    }

    /**
     * Group ids here are the action codes onContextItemSelected switches on, and the item id is
     * the playlist index. Only valid indexes get a menu, and the ringtone entry also needs phone
     * hardware.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneHardware()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 shows track info, and OK or cancel clears showingTrackInfo so it is not restored.
     * Dialog 3 is an indeterminate progress dialog; cancelling it stops the running fetch and
     * removes the dialog, so the next showDialog(3) builds a new one and prepares a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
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
            }
            break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog, rather than a dismiss, makes onCreateDialog run again
                            // next time.
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is pinned to the bar when enabled, else removed; refresh is kept only when needed, and
     * a spinner asked for before the menu existed starts now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same layout onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running info fetch and drops the service reference; the unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items; the shuffle items set false after acting, so the base class
     * also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handledMenuItem = true;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(Shoutcastradio_1628602593_cc5d3f56bc.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh keeps the scroll position, then rebuilds the playlist through
                // PlaylistManager.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628602593_cc5d3f56bc");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handledMenuItem = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handledMenuItem = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handledMenuItem = false;
                }
                break;
            // Share prefers the service's now-playing text, skipping the no_track placeholder,
            // plus the current item's uri if shareable; for example text "Live" and a shareable
            // uri give the listening_to text for "Live", a space and the uri. Without a current
            // track it describes the playlist's current item, and if everything is empty it names
            // the station.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        title = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            title = describeTrack(audioItem);
                        }
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledMenuItem = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledMenuItem = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handledMenuItem = false;
                break;
        }
        return handledMenuItem || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row and the playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    /**
     * Runs before each display of a managed dialog. For dialog 2 it copies the info fields into
     * the views, hiding each section whose text is empty; for dialog 3 it starts the fetch that
     * suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(infoTitle != null && infoTitle.length() > 0
                                    ? infoTitle
                                    : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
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

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so the saved offset is applied after the dialog has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams get stream details unless this url already failed, in which case
                // the dialog opens with the plain title straight away.
                if (audioItem.type.isLiveStream()) {
                    if (isNewUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask.DownloadListener callback = new Shoutcastradio_1628602593_cc5d3f56bc_DownloadListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    // Other items get their info from a task: assets are read from the app's
                    // assets through a file descriptor, anything else by uri.
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new Shoutcastradio_1628602593_cc5d3f56bc_TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = audioItem.uri;
                            // The asset path is the playlist's folder, or the default folder
                            // without a playlist, then a slash and the uri; for example folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3". An empty folder leaves
                            // the uri alone.
                            String mediaFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (mediaFolder != null && !"".equals(mediaFolder)) {
                                filename = mediaFolder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            // A missing asset still opens dialog 2 with the title and description,
                            // posted so dialog 3 is removed first.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        infoTitle = audioItem.title;
                                        infoShoutcast = "";
                                        infoAlbum = "";
                                        infoArtist = "";
                                        infoYear = "";
                                        infoDescription = audioItem.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item the progress dialog is removed on a later pass of the
                // message loop rather than during its own preparation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound requests from requestStoragePermission; a grant sets the
     * pending item as that sound and a denial does nothing. Pending state is cleared for every
     * code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Coming back to the front re-checks an expandable playlist: an EXPANDED status rebuilds it,
     * and a SAVED one reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // look for new playlist data
            PlaylistStatus status = Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.readStatus(Shoutcastradio_1628602593_cc5d3f56bc.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L); // 24 hours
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

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back. The scroll offset is read from the live dialog only while
     * it is showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitle);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, binds
     * the cache service, and registers each receiver once. Because onStop clears seekBar, it is
     * looked up again before the controls are refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result, not the connection, sets cacheBound, so onStop unbinds even if the
            // connection never arrived.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        updateNowPlayingUi();
    }

    /**
     * Mirror of onStart: it stops the sync task, unbinds both services, unregisters the receivers,
     * stops progress polling and blinking with the time text left visible, and drops view
     * references so they are found again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save active playlist to disk (so other activities can start playback)
        if (playlistExpandable && !Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        // onStart looks the seek bar up again, and a null trackTitleView makes the next controls
        // refresh rewrite the title.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Scrolls to the row index saveListPosition stored in this activity's own preferences, or 0
     * when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Applies service broadcasts only while the service plays this playlist; with any other
     * playlist, or none, they are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant.
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets time and seek bar to zero and shows pause; Paused starts
                    // blinking; Playing refreshes the controls and stops blinking; Stopped resets
                    // like Preparing, shows play and clears the title unless it already reads
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else {
                    // Empty now-playing text shows the no_track text; a real text arriving while
                    // stopped is blanked unless the title already reads no_track.
                    if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        }
                        else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                        setTitleText(nowPlayingText);
                    }
                    else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
                            && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                        // TRACK_CHANGED needs no handling; ERROR shows its message, when present,
                        // in the title.
                        String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTitleText(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * This activity's playlist counts as active when the bound service reports the same playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Preference file for the shuffle and repeat choices, read by getPlaybackOrder and the
     * playlist receivers.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode: a saved PLAYLIST_MODE first, then the playlist's, then the
     * service's, then SEQUENTIAL. A saved value must be a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            result = Playlist.ShuffleMode.valueOf(saved);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                }
                else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the saved repeat and shuffle,
     * sync it into the service and redraw; NOT_LOADED starts an expansion; an ERROR with status
     * ERROR_EXPANDING stops the spinner; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old playlist: the service follows this
                // activity if it has no playlist or the same one.
                boolean isServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isServicePlaylist = true;
                    }
                }
                // Loaded playlists start with the saved repeat mode, else off. Shuffle comes from
                // getPlaybackOrder, not from the file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    // savePlaylist also sets this playlist as the manager's current one before its
                    // SAVE command.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    
                    // A paused service on this playlist resumes the blinking time text.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else {
                if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                }
                else {
                    // Same steps as LOADED but without saving or refreshing the now-playing
                    // controls; the spinner stops whether or not a playlist came back.
                    if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isServicePlaylist = false;
                        if (audioService != null) {
                            if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                                isServicePlaylist = true;
                            }
                        }
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                        Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                        Playlist newPlaylist = Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = playbackOrder;
                            syncServicePlaylist(playlist);
                            updateListAdapter();

                            if (isServicePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        stopRefreshAnimation();
                    }
                    else if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                            && "com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must hold a PlaylistStatus name.
                            PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                            switch (statusEnum) {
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
        }
    }

    /**
     * Looks up the time view on first use and drops the text while the layout lacks it.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Stores the text first, so it is saved even when no title view exists.
     */
    private void setTitleText(String titleText) {
        trackTitle = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Ignores null or empty text; one Toast is reused, with its text replaced for each message.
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
     * Creates the adapter once and afterwards only gives it the new playlist, then restores the
     * scroll. A pending autoplay plays only if the service is stopped, or paused on a different
     * playlist, since && binds before ||; for example a service paused on this same playlist is
     * left alone. The autoplay index is consumed either way.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1628602593_cc5d3f56bc));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceMatches) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (playFirstPending) {
                boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceMatches) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Selects the index in the playlist, reads the item through the adapter, and when both item
     * and service exist hands the playlist over and sends the play command. Clearing
     * trackTitleView makes updateNowPlayingUi take the new title from the service; without a
     * binding, one is requested instead.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemId) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Only while the service plays this playlist: sets the title when the title view is not cached
     * yet, the time text and the buttons, and restarts the one-second progress polling if playing;
     * the earlier post is removed first so repeated calls do not stack posts on the time view.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Gives PlaylistManager a playlist built here without tracks, carrying this activity's name,
     * owner, saved shuffle order and repeat off, then asks it to fill it from the four resource
     * arrays and save it to the playlist file; the spinner runs until EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getApplicationContext(), Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.class);
        intent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.action.EXPAND");

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628602593_cc5d3f56bc/radio_playlist_81";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628602593_cc5d3f56bc_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628602593_cc5d3f56bc_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager's current playlist is set first, then the SAVE command names the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent(this, Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.class);
        intent.setAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628602593_cc5d3f56bc.PlaylistManager.action.SAVE");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628602593_cc5d3f56bc_playlist.json");
        Shoutcastradio_1628602593_cc5d3f56bc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 derives the text colour from the toolbar theme when that attribute resolves; any other
     * value is used as the colour itself. Play, pause and stop icons are tinted and the title and
     * time texts recoloured with it.
     */
    private void applyTheme(int backgroundColor) {
        if (backgroundColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
               textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            textColor = backgroundColor;
        }
        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme) {
        // -1 means no swatch and leaves the controls background unchanged; the theme argument is
        // passed to applyTheme either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(theme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Final step of a sound request. It refuses with a toast when storage is not mounted, the
     * index is invalid, the item is a live stream, or a ringtone is asked for without phone
     * hardware; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        String ringtoneTypeName = getString(stringId);
        return ringtoneTypeName;
    }

    /**
     * A missing telephony service counts as phone present; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            boolean noPhone = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
            if (noPhone) {
                return false;
            }
        }
        return true;
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of a sound request on API 23 and up: it records the pending code and item and
     * asks for confirmation; OK opens the system write-settings screen for this app's package
     * under request code 50, while Cancel or dismissing drops the request.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = itemId;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // the result arrives in onActivityResult()
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        this.showConfirmDialog(msg, listener, cancelListener);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cache broadcasts need no handling in this activity
        }
    }
}
