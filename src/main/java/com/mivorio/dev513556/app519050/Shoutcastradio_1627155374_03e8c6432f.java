/*
 * Shows a list of radio stations, drives a bound audio playback service and an audio cache
 * service, and shows an info dialog for each station. The list is built from resources or loaded
 * and expanded by a playlist manager service, whose broadcasts replace the playlist field and
 * refresh the adapter. onStart binds both services and registers three local broadcast receivers;
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters. The playlist
 * field is shared with the audio service: when both describe the same list, one side adopts the
 * other's object, and isPlayingCurrentPlaylist gates every UI update from service broadcasts. Info
 * lookups run as background tasks that report through prepareTrackInfo, which replaces the
 * progress dialog with the info dialog.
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
import android.support.v4.view.MenuItemCompat;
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
 * Radio station list activity
 */
public class Shoutcastradio_1627155374_03e8c6432f extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The "Radio" type string returned here is the same literal passed as the category to every
     * Analytics.logEvent call in this class, so changing one without the other splits the events.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Shoutcastradio_1627155374_03e8c6432f_activity_title); }

    private static boolean sFirstStart = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it about this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than code, so the parent
        // chain is changed by editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Allows determination whether or not this activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Allows determination whether or not to handle custom color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; the share code later
     * passes it to StationNames.getName as the fallback text when no track text can be built.
     */
    int themeColorId = -1;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1; it is also painted onto
     * the music_controls header at that moment.
     */
    private int toolbarColor;

    // permissions
    private int pendingPermissionCode = -1;
    /**
     * Works together with pendingPermissionCode to keep a permission request alive across a
     * rationale dialog, the system settings screen or the runtime permission prompt.
     * pendingPermissionCode carries the menu group (1, 2 or 3) and this field carries the playlist
     * index, and onActivityResult and onRequestPermissionsResult read them back in that form. -1
     * in both means no request is pending.
     */
    private int pendingRingtoneType = -1;

    private AudioService audioService;
    /**
     * onStart overwrites this from PodcastPreferences each time; the service itself is always
     * given the value 3 wherever this activity writes playerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Assigned in onCreate before any receiver exists; onStart and onStop call it without a null
     * check, so it must be set before either runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers are null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null, so each start and
     * stop pair registers each receiver exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint until applyToolbarTheme replaces it with the toolbar text color; tintColorAlt
     * starts from the same value.
     */
    private int tintColor = 0xdfffffff;
    private int tintColorAlt = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect;
     * bindingPending covers the gap between bindService and the connection, so the code never
     * issues a second bind while one is under way.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * The track index requested through the launching intent's "AutoPlayTrack" extra; -1 means
     * none. It is consumed once, either on service connection or in refreshPlaylistAdapter,
     * whichever runs first with both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds. The order matters: the UI is
        // refreshed first, the playlists are reconciled next, and any auto play request is started
        // last so that it plays from the reconciled list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service instance is read through the ServiceBinder's serviceRef; from here on
            // every method of this class may call into audioService directly.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            bindingPending = false;

            updateNowPlayingUi();
          
            // pause animation if audio is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            
            // Reconciliation needs both sides. With no playlist yet, for example while the manager
            // is still loading, the receiver for PLAYLIST_LOADED does the hand over instead.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // check for a waiting playlist
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // sync audio playlist with activity playlist
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // start a requested track
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null, so code that checks audioService for null still sees the old instance.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // The seek listener gets the service only while it plays this activity's playlist;
        // otherwise it is handed null.
        @Override
        AudioService getAudioService() {
            return isPlayingCurrentPlaylist() ? audioService : null;
        }
    };

    /**
     * Also set from the return value of bindService in onStart, so it can be true before
     * onServiceConnected has supplied audioCacheService.
     */
    private boolean cacheBound; // is the AudioCacheService bound?
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs each time the cache service connects, which happens after every onStart bind.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this activity's own cache file is merged
            // after it; the sync task is started only after both calls, so it reads the merged
            // state.
            audioCacheService.switchCache("audio_cache.dat");

            // set the cache file for this activity
            audioCacheService.mergeCache("Shoutcastradio_1627155374_03e8c6432f_cache.dat");
            // The task reference is kept so that onStop can cancel it; a new task is created on
            // every connection because an AsyncTask instance can run only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1627155374_03e8c6432f.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the bound flag and the loader are cleared;
            // audioCacheService itself is set to null only in onStop.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Brings the cache service's per-track state in line with the files on disk and with what the
     * audio service is playing, off the main thread. doInBackground walks the activity's playlist
     * and returns whether any entry changed; onPostExecute then refreshes the list. The activity
     * field is set by the caller before execute and must not be null.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1627155374_03e8c6432f activity;
        @Override
        protected Object doInBackground(Object[] args) {
            // The activity's fields are read once into locals, so a playlist or service replaced
            // on the main thread while the loop runs does not affect this pass.
            Playlist activityPlaylist = activity.playlist;
            final AudioService player = activity.audioService;
            final AudioCacheService cache = activity.audioCacheService;
            // Becomes true when any cache entry is changed; onPostExecute refreshes the list only
            // in that case.
            boolean didSync = false;
            if (activityPlaylist != null && cache != null) {
                // An actual connection decides whether queued downloads start.
                boolean online = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();

                // With a playback service the loop also updates the playing states; without one
                // only file availability is checked.
                if (player != null) {
                    // When the service plays another list, nowPlaying is AudioItem.empty(), so no
                    // item of this list matches it and no track is treated as current.
                    boolean playingPlaylist = activityPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem nowPlaying = playingPlaylist ? player.getCurrentItem() : AudioItem.empty();

                    int trackCount = activityPlaylist.size();
                    // isCancelled is checked before every track, so the cancel issued by onStop
                    // ends the loop at the next item.
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem itemToCache = activityPlaylist.getItem(track);
                        if (itemToCache == null)
                            continue;

                        String path = itemToCache.uri;
                        boolean isCurrentlyPlaying = itemToCache.matches(nowPlaying);

                        // sync cache state
                        if (cache.contains(path)) {
                            CacheItem cacheItem = cache.getCacheItem(path);
                            if (cacheItem.cached) {
                                // check to see if file is still available
                                if (!activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
                                    cache.setCached(path, false);
                                    didSync = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
                                    cache.setCached(path, true);
                                } else {
                                    cache.setState(path, CacheItem.CacheState.NONE);
                                }
                                didSync = true;
                            }

                            // The state used below is the one on cacheItem as it was fetched
                            // above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are started only while connected, and only for
                            // items that are downloadable and not live streams, so a queued live
                            // station stays queued.
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                // download item if there is an internet connection
                                if (itemToCache.isDownloadable() && !itemToCache.type.isLiveStream())
                                    cache.queueDownload(itemToCache.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingPlaylist || !isCurrentlyPlaying)) {
                                // reset playing state of a cached item if it is not the current track
                                cache.setState(path, CacheItem.CacheState.STOPPED);
                                didSync = true;
                            }
                        }

                        // update the playing state of the current track
                        if (playingPlaylist && isCurrentlyPlaying) {
                            CacheItem.CacheState state;
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (player.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                // audio service is neither playing nor paused
                                continue;
                            }

                            // update state
                            cache.setState(path, state);
                            didSync = true;
                        }
                    }
                } else {
                    // Without a player only the two file checks run; each continue skips an entry
                    // that needs no change, so didSync is set only after a real update.
                    int trackCount = activityPlaylist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem itemToCache = activityPlaylist.getItem(track);
                        if (itemToCache == null)
                            continue;

                        String path = itemToCache.uri;
                        if (cache.contains(path)) {
                            CacheItem cacheItem = cache.getCacheItem(path);
                            if (cacheItem.cached) {
                                if (activity.isCachedFileAvailable(cache, cacheItem.fileName))
                                    continue;
                                cache.setCached(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
                                    cache.setCached(path, true);
                                } else {
                                    cache.setState(path, CacheItem.CacheState.NONE);
                                }
                            }
                            didSync = true;
                        }
                    }
                }
            }
            return didSync;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be touched here; the
            // result is the Boolean returned by doInBackground.
            Boolean didSync = (Boolean) result;
            // A task cancelled after doInBackground finished must not touch an activity that may
            // already be stopped.
            if (isCancelled())
                return;

            if (didSync) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled task drops its result without any UI change.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The player views are looked up lazily and cached; trackTitleView and seekBar are cleared
     * again in onStop so the next start looks them up afresh.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private CacheSyncTask cacheTask;
    /**
     * These flags decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; a group whose flag is false is ignored even if selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of forcing it into the
     * toolbar.
     */
    private boolean shareMenuVisible = true;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh item stays in the options menu; set from playlistExpandable in
     * onCreate and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation and startRefreshAnimation clears the flag once it
     * has been applied.
     */
    private boolean progressRunning;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * When true, the first track is played once the service and playlist are both available;
     * onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist resources need the playlist manager to load or expand them instead of
     * being built directly; saved across recreation.
     */
    private boolean playlistExpandable;

    // blinker animation
    private boolean titleBlinkVisible = false;
    /**
     * Each tick of the timer flips the current time text between visible and invisible; it runs
     * while playback of this list is paused and is stopped on Playing, Stopped, Preparing, onStop
     * and onDestroy.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipped after applying, so successive ticks alternate: invisible, visible,
                // invisible, and so on, starting from invisible because the flag starts false.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private TrackInfoHolder playlistLoader;

    private final Handler handler = new Handler(); // posts work to the UI thread

    /**
     * Refreshes title, time and buttons from the service, but only while the service plays this
     * activity's playlist; otherwise the UI keeps what the broadcasts last set.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        if (audioService.hasCurrentTrack()) {
            // The title is pulled from the service only when the title view reference is null,
            // which happens after playTrack or onStop clears it; otherwise the broadcast text
            // already shown is kept.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String timeText = "0:00";
            int currentTime = audioService.getPosition();
            // A position of -1 keeps the "0:00" text; for example a position of 75 seconds in the
            // units TimeFormatter expects shows as its formatted time.
            if (currentTime != -1) {
                timeText = TimeFormatter.format(currentTime);
            }
            setCurrentTimeText(timeText);
            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing the callback before posting keeps at most one pending progress update,
                // even when this method runs several times in a row.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        // Called in both branches, so the buttons reflect the playing flag even with no current
        // track.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color was found; the header keeps its color but the tint is still
        // updated below.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // update background color
            LinearLayout header = (LinearLayout) findViewById(R.id.music_controls);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Picks the tint for the player controls. A text color of -1 means the toolbar theme's own
     * text color is used; if that theme attribute resolves to 0, tintColor keeps its previous
     * value. tintColorAlt is then the theme's accent color, or the tint when the theme is missing.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            // use the text color of the toolbar theme
            int regularToolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (regularToolbarThemeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, regularToolbarThemeId));
                tintColor = toolbarTextColor;
            }
        } else {
            tintColor = toolbarTextColor;
        }
        tintColorAlt = tintColor;

        int regularToolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (regularToolbarThemeId != 0) {
            // getAccentColor receives tintColor as its second argument, so when the accent cannot
            // be resolved the alternate tint can fall back to the main one.
            tintColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, regularToolbarThemeId), tintColor);
        }

        // update views with new font color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Each view is looked up and null checked because the controls come from a ViewStub that
        // may not have been inflated.
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(tintColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(tintColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates/initializes the dialog in response to {@link #showDialog(int)},
     * the first time the dialog for a given id is shown.
     *
     * @param id The dialog id that was passed to {@link #showDialog(int)}.
     * @see #showDialog(int)
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and dialog 3 is the wait spinner while it is fetched;
        // onPrepareDialog fills and starts them each time they are shown.
        Dialog dialog = null;
        switch (id) {
            case 2: // show a dialog with audio information
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // create the track info dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both the OK button and cancelling clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog alertDialog = builder
                        .create();
                dialog = alertDialog;
            }
            break;

            case 3: // show a progress dialog to indicate waiting for track info
            {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and forgets the pending item;
                // removeDialog makes the next showDialog(3) build a fresh dialog. Nothing is done
                // when no task exists.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // terminate the task to retrieve audio info
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                // Any other id goes to the superclass, which may return null.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // the view on the track info dialog
    private View trackInfoView; // showing audio track info
    /**
     * Restored from "TrackInfoScrollY" in onCreate and applied to the scroll view when the
     * description section is shown.
     */
    int trackInfoScrollY; // scroll position inside track scroll view
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Volatile because it may be read from a background task; it is saved as "LastBad7Html" and
     * compared by isDifferentFromLastHtml.
     */
    volatile String lastBadHtml;
    /**
     * Set before showDialog(3) and read by onPrepareDialog to start the lookup; saved as
     * "GettingTrackInfo" so a lookup interrupted by recreation can be restarted.
     */
    AudioItem pendingAudioItem; // audio item waiting for track info
    /**
     * The running lookup task; cancelled when the spinner is cancelled and in onDestroy, and
     * cleared by prepareTrackInfo and hideTrackInfoProgress.
     */
    TrackInfoTask infoTask; // retrieves the track info in the background
    boolean showingTrackInfo;


    /**
     * Prepares the dialog in response to {@link #showDialog(int)}. Will show
     * the dialog after this method is called.
     *
     * @param id     The dialog id that was passed to {@link #showDialog(int)}.
     * @param dialog The dialog.
     * @see #showDialog(int)
     * @see #onCreateDialog(int)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including after recreation, so the info
        // dialog is refilled from the saved fields rather than from a new lookup.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view was inflated
            // by onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                     else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // set up artist
                View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View underline = (View) trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section follows the same rule: a non-empty value shows its
                // heading, underline and text; an empty or null value hides all three with GONE so
                // no space is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (underline != null)
                        underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (underline != null)
                        underline.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set up album
                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                underline = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (underline != null)
                        underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (underline != null)
                        underline.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set up year
                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                underline = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (underline != null)
                        underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (underline != null)
                        underline.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set up shoutcast
                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (underline != null)
                        underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (underline != null)
                        underline.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set up description
                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                underline = (View) trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null)
                        underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // scroll to the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling right away could clamp to the old, shorter content.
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
                    if (underline != null)
                        underline.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup that matches the pending item: live streams use
            // StreamInfoTask, assets use AssetInfoTask and other items use RemoteTrackInfoTask.
            final AudioItem itemToLoad = pendingAudioItem;
            if (itemToLoad != null) {
                if (itemToLoad.type.isLiveStream()) {
                    // internet radio station track info
                    if (!isDifferentFromLastHtml(itemToLoad.uri)) {
                        prepareTrackInfo(itemToLoad, StreamInfo.empty());
                        return;
                    }

                    pendingAudioItem = itemToLoad;
                    // The listener receives this activity and the item, so the result can be
                    // routed back to prepareTrackInfo for that item.
                    StreamInfoTask.DownloadListener streamInfoListener = new Shoutcastradio_1627155374_03e8c6432f_DownloadListener(this, itemToLoad);
                    StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                    infoTask = task;
                    task.execute(new String[]{itemToLoad.uri});
                } else {
                    TrackInfoCallback trackInfoListener = new Shoutcastradio_1627155374_03e8c6432f_TrackInfoCallback(this, itemToLoad);
                    pendingAudioItem = itemToLoad;

                    if (itemToLoad.isAsset()) {
                        // local asset
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        infoTask = task;
                        try {
                            String audioPath = itemToLoad.uri;
                            // Assets are opened relative to the playlist folder, or the default
                            // folder without a playlist. For example, folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3"; an empty folder leaves the uri as is.
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folder != null && !"".equals(folder))
                                audioPath = folder + "/" + audioPath;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                        } catch(IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingAudioItem = null;
                            // show a toast
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_could_not_get_track_info));
                                    }
                                });
                            }
                         }
                    } else {
                        // remote file
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener);
                        infoTask = task;
                        task.execute(new String[]{itemToLoad.uri});
                    }
                }
            } else {
                // no track; show a toast
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.error_no_track_info));
                        }
                    });
                }
            }
        }
    }

    /**
     * Show a toast with the given text.
     *
     * @param text Text to display in the toast
     */
    private void showToast(String text) {
        // Null or empty text is ignored so callers can pass an optional message without checking
        // it.
        if (text == null || text.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be
     * different objects, then persists it as "PLAYLIST_MODE" with the enum name that
     * getPlaylistMode reads back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = newMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newMode;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value right away.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service gets the mode through setRepeatMode while the activity's list field is set
     * directly; the enum name is stored as "REPEAT_MODE", which the playlist manager receiver
     * reads when a new list arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
         if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Initializes the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated fresh each time, then trimmed: share is forced into the toolbar or
        // removed, and refresh is kept or removed as needRefreshAction says.
        MenuInflater menuInflater = getMenuInflater();
        int menuId = R.menu.radio_list_options_menu;
        menuInflater.inflate(menuId, menu);

        if (shareMenuVisible) {
			// look up share menu; set to always show
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is kept so start and stop of the refresh animation can expand or
            // collapse it; a request made before it existed is replayed from progressRunning.
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater and an extra flag; its result is what this
        // method returns.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass has run, the content ad is loaded into the contentAdLayout
        // container.
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return true to consume this click and prevent others from
     * executing.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items and for repeat items when no playlist exists,
        // so those selections also reach super.onOptionsItemSelected.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistAdapter scrolls
                // back to it when the expanded list arrives.
                saveListState();

                // request full download of playlist
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1627155374_03e8c6432f");

                handled = true;
            }
            break;

            // The share text is built from the service's current track when one exists, else from
            // the selected item of this list, else from the station name.
            case R.id.share: {
                String shareText = "";
                String songName = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    // get name of currently playing song
                    songName = audioService.getNowPlayingText();

                    // append song name, if available
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += getString(R.string.listening_to, songName);
                    }

                    // get current audio item
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {

                         // append the item URL
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // get now playing text from the selected track
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // When neither source produced text, the station name for themeColorId is used so
                // the share never sends an empty message.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColorId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                // set playlist to 'shuffle' mode
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                // set playlist to 'sequential' mode
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, null);
            }
            break;

            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one the item is left unhandled.
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
            }
            break;

            case R.id.stop:
                // The stop is sent as an intent to the service's own class rather than as a direct
                // call, matching the play, pause and skip paths.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // A handled item is consumed; anything else gets the superclass handling.
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only delegates, so the menu state is fixed when onCreateOptionsMenu builds it.
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Handle click of a button
     *
     * @param view the object that was clicked on
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the view id; ids with no branch are ignored.
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Pressing play hands this list to the service first, then asks it to play the list's
            // current index, or index 0 when there is no list.
            if (audioService != null) {
                // start the audio service with the selected item in the playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627155374_03e8c6432f");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // pause/resume audio service
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                // stop audio service
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // if playing a playlist, send prev. message, otherwise just backstep active playlist
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                 if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // if playing a playlist, send next. message, otherwise just advance active playlist
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                 if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // change shuffle status
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(mode, message);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(mode, message);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // change repeat status
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
            }
        }
    }

    /**
     * Creates the context menu for a playlist item.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, int position) {
        // The item id of every entry is the list position, so onContextItemSelected reads the
        // index from getItemId and the action from the group id.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        final AudioItem originatingItem = playlist.getItem(position);
        if (originatingItem != null) {
            menu.setHeaderTitle(originatingItem.title);

            // add track info item
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            // The ringtone entry also needs telephony, since a phone ringtone is of no use on a
            // device without it.
            if (hasTelephony())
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

    /**
     * Respond to clicks in the context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no list position and is left to the superclass.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1)
            return super.onContextItemSelected(item);

        // Groups 1, 2 and 3 ask for ringtone, notification and alarm sounds. With write settings
        // access the storage permission step follows; otherwise the settings rationale comes
        // first, and onActivityResult continues the chain.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;

            case 4: {
                    // Sharing a list entry builds its text with buildNowPlayingText and falls back
                    // to the station name, like the toolbar share action.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // get the track and make sure it is possible to share it
                            AudioItem itemToShare = playlist.getItem(playlistIndex);
                            if (itemToShare != null) {
                                // prepare message
                                String shareText = buildNowPlayingText(itemToShare);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColorId));

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                }
                break;

            // The item is stored as pending and dialog 3 is shown; onPrepareDialog then starts the
            // lookup that matches the item type.
            case 6: {
                    if (playlist != null) {
                        AudioItem nextItem = playlist.getItem(playlistIndex);
                        if (nextItem != null) {
                            pendingAudioItem = nextItem;
                            showDialog(3); // get track info using background thread
                        }
                    }
                }
                break;

            // Caches a track and then plays it. The play request and the playlist load request are
            // wrapped in PendingIntents with separate codes from RequestCodes.next, so neither
            // replaces the other; the cache service fires the play intent when its download
            // finishes.
            case 11:
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(playlistIndex);
                    if (itemToPlay != null && itemToPlay.isDownloadable() && !itemToPlay.type.isLiveStream()) {
                        final int REQUEST_CODE_PLAY = RequestCodes.next();
                        Playlist playlistToSave = playlist;
                        String trackTitle = itemToPlay.title;

                        // start playing the track after caching operation is complete
                        Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlistIndex);
                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlistToSave != null)
                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlistToSave.id);
                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);

                        Intent intent = Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1627155374_03e8c6432f_playlist.json");
                        int FLAGS = 0;
                        final int REQUEST_CODE_LOAD = RequestCodes.next();
                        PendingIntent playlistIntent = PendingIntent.getService(this, REQUEST_CODE_LOAD, intent, FLAGS);
                        startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                        PendingIntent autoplayIntent = PendingIntent.getService(this, REQUEST_CODE_PLAY, startIntent, FLAGS);
                        if (autoplayIntent != null) {
                            // check for a cached version of the file
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToPlay.uri, false, true, autoplayIntent);
                            } else {
                                Intent svcIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", itemToPlay.uri);
                                svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(svcIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627155374_03e8c6432f");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playing; unbound, the request goes out as a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem itemToQueue = playlist.getItem(playlistIndex);
                    if (itemToQueue != null && itemToQueue.isDownloadable() && !itemToQueue.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", itemToQueue.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(itemToQueue.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; when it is unbound, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(playlistIndex);
                    if (itemToCancel != null) {
                        audioCacheService.cancelDownload(itemToCancel.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(playlistIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627155374_03e8c6432f");
                break;

            case 16:
                // Pause and stop act only when the service holds this list and the chosen position
                // is its current index, so a stale row cannot pause another track.
                if (audioService != null && playlist != null) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchingPlaylist && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchingPlaylist && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets the saved progress of a track to 0. If it is the service's current track in
            // this list, playback is also stopped; the list is redrawn whenever the cache changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cacheChanged = false;
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matchingPlaylist && playlist.isCurrentIndex(playlistIndex)) {
                        // reset playback if the item is the audio service's current track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        cacheChanged = true;
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Deletes a cached file; unbound, the request is sent as a DELETE intent so it
                // still happens.
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(playlistIndex);
                    if (itemToDelete != null) {
                        if (audioCacheService == null) {
                            // queue the cache deletion
                            Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(itemToDelete.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group reports true, even when its checks let nothing happen.
        return true;
    }

    /**
     * Handles the playback service's local broadcasts; every broadcast is ignored unless the
     * service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast from the audio service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws for a null or unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                           // On Playing, the blinker stops and the time is made visible so it does
                           // not stay hidden mid blink.
                           if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            // On Stopped, the seek bar and time reset to zero, play is shown again
                            // and the title is blanked, unless it already shows the no_track text.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            // set 'play' state; handle UI updates
                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // show a blank song title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Preparing:
                            // On Preparing, the title comes from the service and the pause button
                            // is shown while the track loads.
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            // show 'pause' button
                            updatePlayPauseButtons(true);
                           if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            // update UI buttons to show new state
                            updatePlayPauseButtons(false);
                            if (blinkController != null)
                                blinkController.start();
                            break;
                    }

                    // update checkmarks in list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                    // update seekbar and track time
                    if (seekBar != null) {
                        // The seek position serves both as seek bar progress and as the time text,
                        // so both use the same unit.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, a real text is replaced by a blank
                    // title, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // keep the title blank while stopped
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                    // An error message, when present, is shown in the title slot.
                    String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives cache service broadcasts but takes no action on them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handle broadcasts from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received but nothing is done with them.
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handle broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's broadcasts for this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds the same list as the old field, so only then is the new list handed to it.
                boolean hasAudioServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved repeat mode, OFF when none is stored, and the current shuffle mode are
                // put onto the loaded list, because the stored file does not decide them.
                Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode existingShuffleMode = getPlaylistMode();

                // update playlist to the loaded version
                Playlist cachedPlaylist = Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.getCurrentPlaylist();
                // The repeat mode is set to the saved one, else OFF, and shuffle comes from
                // getPlaylistMode. The list is then synced, shown, saved and handed to the service.
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    // sync to service playlist, if one is available
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // save playlist to storage
                    savePlaylist();

                    if (hasAudioServicePlaylist) {
                        // assign current activity playlist to service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // pause animation if audio is paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expanding the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except nothing is saved here (the expand request
                // asked the manager to save afterwards) and the refresh animation always stops,
                // even when no list is available.
                boolean hasAudioServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                    Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode existingShuffleMode = getPlaylistMode();

                // update playlist to the expanded version
                Playlist cachedPlaylist = Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    // sync to service playlist, if one is available
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (hasAudioServicePlaylist) {
                        // assign current activity playlist to service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation; other
                // statuses are ignored.
                String statusText = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Assign a new playlist to the audio service, keeping the service's current track selected
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service a new list while keeping its current track selected. Callers pass the
        // playlist field itself, so the matches check compares against the new list. When the
        // service holds a different list that is not the same playlist, nothing is assigned.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The new index is the service's own index when it points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by uri. For example, after reordering, the current station is
                    // found at its new position.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        // update selected position in synced playlist
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // keep the player state
                newPlaylist.playbackState = audioService.getState();
            }

            // assign playlist to service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Bind to the audio service and register the broadcast receivers
     */
    @Override
    public void onStart() {
        // Binds the services, registers the receivers and refreshes the UI each time the activity
        // becomes visible.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service
        if (!serviceBound && !bindingPending) {
            // bindingPending stops a second bind until the connection is made or onStop resets
            // it. playTrack also sets it when it binds on its own.
            bindingPending = true;
            Intent bindIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound reflects whether the bind was requested; audioCacheService stays null
            // until the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
        }

        // Looked up again because onStop cleared the reference.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        // update the UI to reflect the current playing state
        updateNowPlayingUi();
    }

    /**
     * Called after {@link #onStop} when the current activity is being
     * re-displayed to the user.
     *
     * @see #onStop
     * @see #onStart
     * @see #onResume
     */
    @Override
    protected void onRestart() {
        // On return from the background an expandable list is refreshed: EXPANDED status expands
        // it again and SAVED status reloads it if older than a day; other statuses do nothing.
        super.onRestart();

        // get the latest playlist
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long lastLoadTimeout = DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(lastLoadTimeout);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved file, passing the age limit in
     * milliseconds; the receiver above handles the LOADED and NOT_LOADED broadcasts it may send.
     */
    private void loadPlaylistIfStale(long lastLoadTimeout) {
        // trigger a load operation to get the list
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627155374_03e8c6432f_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", lastLoadTimeout);
        startService(intent);
    }

    /**
     * Called when the activity will start interacting with the user.
     *
     * @see #onPause
     * @see #onStart
     * @see #onStop
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ignored when no layout manager exists yet.
     */
    private void scrollListToPos(int index) {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A named preferences file, so the shuffle and repeat modes are shared with any code using the
     * same name, unlike getPreferences in saveListState, which is specific to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins; without one the list's mode, then the service's, then SEQUENTIAL is
     * used. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String saved = getAppPreferences().getString("PLAYLIST_MODE", null);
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

    /**
     * onCreate is called when the activity is first created
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The order matters: the broadcast manager, views and list come before the playlist logic,
        // because refreshPlaylistAdapter needs recyclerView and the receivers need the broadcast
        // manager.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this); // local broadcasts only

        setToolbarTitle(R.string.Shoutcastradio_1627155374_03e8c6432f_activity_title);

       // inflate minimal controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The minimal radio controls replace the stub; when inflate returns nothing, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // hook up the player buttons
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null)
            seekBarView.setOnSeekBarChangeListener(seekListener);

        // set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list keeps a fixed size and a vertical LinearLayoutManager, whose first visible
        // position saveListState stores.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorId == -1)
            themeColorId = StationNames.getDefaultIndex(this);

        boolean restoringTrackInfo = false;
        // State keys must match onSaveInstanceState exactly, including "LastBad7Html". A restored
        // pending item also counts as restoring the info dialog, which changes the load timeout
        // below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                restoringTrackInfo = true;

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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for request to start playing a specific track
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not replay an auto play request.
        if (intent != null && savedInstanceState == null) {
            // get the position of the track to auto play
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
       }
        autoPlayPending = false;

        // handle differently if the playlist is available in manager or needs to be expanded
        if (Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1627155374_03e8c6432f_track_types,
                        R.array.Shoutcastradio_1627155374_03e8c6432f_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.isLoadingOrExpanding(this))
                startRefreshAnimation();
         } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1627155374_03e8c6432f_track_types,
                    R.array.Shoutcastradio_1627155374_03e8c6432f_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // trigger a load operation to get the list; reload if older than 24 hours
                long lastLoadTimeout = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;

                loadPlaylistIfStale(lastLoadTimeout);
            } else {
                // build a playlist direct from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1627155374_03e8c6432f/radio_playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Shoutcastradio_1627155374_03e8c6432f_track_files,
                        R.array.Shoutcastradio_1627155374_03e8c6432f_track_titles,
                        R.array.Shoutcastradio_1627155374_03e8c6432f_track_descriptions,
                        R.array.Shoutcastradio_1627155374_03e8c6432f_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // store current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // apply the toolbar theme colors
        applyToolbarTheme(-1);
    }

    /**
     * Determine if the device supports Telephony
     * @return true if the device supports Telephony
     */
    private boolean hasTelephony() {
        // Without a TelephonyManager the device counts as having telephony; otherwise any phone
        // type other than NONE does.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Handle results from permission requests
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups 1, 2 and 3 that requestRingtonePermission passes, and
        // pendingRingtoneType holds the playlist index. Group 3 maps to ringtone type 4, so a
        // granted alarm request sets the alarm sound.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted. Do the task
                    setRingtoneFromItem(pendingRingtoneType, 1);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted. Do the task
                    setRingtoneFromItem(pendingRingtoneType, 2);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted. Do the task
                    setRingtoneFromItem(pendingRingtoneType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after any result, granted or not, so a later request starts clean.
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop() {
        // Order matters here: the list is saved, the sync task is cancelled before its service
        // goes away, and then the services are unbound and the receivers removed.
        super.onStop();

        // save the playlist if the manager has not saved it yet
        if (playlistExpandable && !Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // dispose of cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // A bind still pending also needs unbindService, so bindingPending is checked together
        // with serviceBound.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (blinkController != null)
            blinkController.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Clearing these references makes the next updateNowPlayingUi take the title from the
        // service and onStart look up the seek bar again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // dispose of track info task
        if (infoTask != null) {
            // The info lookup is cancelled and the pending item forgotten, so no result arrives
            // after the activity is gone.
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingAudioItem = null;

        if (blinkController != null)
            blinkController.stop();

        // The service reference is dropped before the superclass finishes destroying the activity.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Updates the now playing progress every second
     */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes seek bar and time once a second; it reposts itself only while the service is
        // playing, so a pause or stop ends the loop. A position of -1 sets the progress to -1 and
        // shows "0:00".
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time view is looked up lazily; without one the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The last title set; it is saved in the instance state and compared with no_track to decide
     * whether a stopped title should be blanked.
     */
    private String statusText;

    /**
     * The title is stored before the view lookup, so it survives even when the view does not exist
     * yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Selects the index in the list first, then reads the item through the adapter. For example,
     * playTrack(3) selects index 3, hands the list to the service and sends play with TRACK_INDEX
     * 3. If the service is not bound, the start intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // get the track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (itemToPlay != null && audioService != null) {
            // ensure the service has access to the correct playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // reset track title field so service can reset it
            trackTitleView = null;

            if (!serviceBound) {
                bindingPending = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // update the UI to reflect the play status
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Shows pause only when asked and the service plays this list; otherwise play is shown. For
     * example, a true argument while another list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean showingPauseButton) {
        showingPauseButton = showingPauseButton && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = ((ImageButton) findViewById(R.id.play));

        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = ((ImageButton) findViewById(R.id.pause));

        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Store the track info and show it in the track info dialog
     * @param audioItem
     * @param streamInfo
     */
    /**
     * The lookup is over (Shoutcastradio_1627155374_03e8c6432f_TrackInfoCallback, Shoutcastradio_1627155374_03e8c6432f_ShowTrackInfoTask): no task runs any more.
     */
    void hideTrackInfoProgress() {
        infoTask = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        // Resets the saved scroll offset to zero.
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more.
     */
    void resetTrackInfoState() {
        pendingAudioItem = null;
    }

    /**
     * Clears the lookup state at once, from whatever thread calls it, then posts the UI work: the
     * spinner is removed, the info fields are filled, the scroll is reset and dialog 2 is shown.
     */
    void prepareTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        infoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(audioItem, streamInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The return value is not used.
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * For example, station "Radio X" with song "Tune" gives the title "Radio X", two line breaks,
     * then "Tune". Artist, album and year are cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        // The empty marker is detected by reference, so only the instance returned by
        // StreamInfo.empty() counts as no info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineBreak + lineBreak + streamInfo.getSongTitle()
                    : audioItem.title;
            shoutcastText = formatStreamInfo(streamInfo);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Builds five lines: online or offline status, current and unique listeners, peak, maximum and
     * bitrate. A status of 0 reads as offline and any other value as online.
     */
    private String formatStreamInfo(StreamInfo streamInfo) {
        String textInfo = "";

        // determine line break
        String lineBreak = System.getProperty("line.separator");

        // add status
        String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
        textInfo += status + lineBreak;

        // add current listener info
        String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
        textInfo += currentListeners + lineBreak;

        // add peak listener info
        String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
        textInfo += peakListeners + lineBreak;

        // add max listener info
        String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
        textInfo += maxListeners + lineBreak;

        // add bitrate info
        String bitRate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
        textInfo += bitRate;

        return textInfo;
    }


    /**
     * True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean different = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                different = true;
            }
        }

        return different;
    }

    /**
     * Needs a service and a non-empty file name before the file system is checked, so a missing
     * cache service reports the file as unavailable.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Show the action bar progress
     */
    private void startRefreshAnimation() {
        // When the menu item does not exist yet, the request is stored in progressRunning and
        // replayed in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else
            progressRunning = true;
    }

    /**
     * Stop the action bar progress
     */
    private void stopRefreshAnimation() {
        // Clears the stored request even when there was no item to collapse.
        if (refreshMenuItem != null) {

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

   /**
     * Expand the playlist from the app resources
     */
    private void expandPlaylist() {
        // trigger an expand operation in the playlist manager
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.class);

        // A list with the same name, source and modes but no added tracks is placed in the manager
        // first; the resource ids sent below let the manager fill it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1627155374_03e8c6432f/radio_playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.setCurrentPlaylist(builder.build());

        // pass the playlist resources
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1627155374_03e8c6432f_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1627155374_03e8c6432f_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1627155374_03e8c6432f_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1627155374_03e8c6432f_track_types);

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627155374_03e8c6432f_playlist.json");
        // The manager is asked to save after expanding, which is why the receiver does not save
        // the expanded list.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Save the playlist to the cache
     */
    private void savePlaylist() {
        // The list is handed over through the manager's static setCurrentPlaylist before the SAVE
        // request starts, so the service saves this exact object.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627155374_03e8c6432f.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627155374_03e8c6432f_playlist.json");

        Shoutcastradio_1627155374_03e8c6432f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show the playlist in the list and start a pending auto play request
     */
    private void refreshPlaylistAdapter() {
        // Creates the adapter once and afterwards only swaps its list, then restores the saved
        // scroll and handles any pending auto play.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // create new adapter
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_shoutcastradio_1627155374_03e8c6432f);

            recyclerView.setAdapter(adapter);
        } else {
            // use existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean autoPlay = false;

            // check for a auto play request and start playing the requested item
            if (autoPlayTrackIndex >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on another list, so
                // a user's paused track on this list is not replaced. The request is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    autoPlay = true;
                }

                if (autoPlay)
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    autoPlay = true;
                }

                if (autoPlay)
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Save the list position when the activity is paused
     */
    @Override
    public void onPause() {
        // The list position is saved whenever the activity leaves the foreground.
        super.onPause();

        // store the current list view position
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must match the ones read in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read live from the dialog so the restored dialog reopens at
                // the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Save the current list index to preferences so it can be shown across app instances
     */
    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is, in preferences specific to this
        // activity, along with the list's playback state name and current index.
        int index = 0;

        if (layoutManager != null) {
            // save position of selected position
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            // store selected position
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
     * Restore the previous index setting when the list first appears
     */
    private void restoreListScroll() {
        // set back saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            scrollListToPos(index);
        }
    }

    /**
     * Check to see if the audio service is using this activity's playlist.
     * @return true if the audio service is playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service holds the same playlist; most UI updates from
        // the service depend on this.
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    private boolean canWriteSettings() {
        // Before Android M the write settings permission needs no runtime grant, so it is treated
        // as granted.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request permission to write system settings
     * @param ringtoneType Ringtone type
     * @param playlistIndex Index of the item in the playlist to set the ringtone to
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int playlistIndex) {
        // pendingPermissionCode gets the menu group and pendingRingtoneType the playlist index;
        // onActivityResult reads them after the settings screen returns with code 50.
        pendingPermissionCode = ringtoneType;
        pendingRingtoneType = playlistIndex;

        // explain why the permission is needed
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        };
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The system settings screen opens for this app's package.
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // clear permission request
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        showPermissionRationale(message, onClickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is ignored; the permission is checked again, and if granted, the storage
        // permission step follows with the pending values.
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 &&
                            pendingRingtoneType != -1) {
                        requestRingtonePermission(pendingPermissionCode, pendingRingtoneType);
                    }
                } else {
                    // clear permission request
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }
            break;

            default:
                // nothing to do
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request permission to set a ringtone file
     * @param ringtoneType Ringtone type
     * @param playlistIndex Index of the item in the playlist to set the ringtone to
     */
    private void requestRingtonePermission(final int ringtoneType, final int playlistIndex) {
        // Three paths: with storage permission the sound is set at once; without it, a rationale
        // dialog or a direct request follows, using the menu group as the request code.
        pendingPermissionCode = ringtoneType;
        pendingRingtoneType = playlistIndex;

        // check if we have write permission; if not, ask for it!
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // explain why the permission is needed
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1627155374_03e8c6432f.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clear permission request
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                showPermissionRationale(message, onClickListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);

                // ringtoneType is used as the request code; the result arrives in onRequestPermissionsResult
            }
        } else {
            // have permission
            switch (ringtoneType) {
                // Groups 1 and 2 keep their numbers as ringtone types, while group 3 becomes type
                // 4.
                case 1:
                    setRingtoneFromItem(playlistIndex, 1);
                    break;

                case 2:
                    setRingtoneFromItem(playlistIndex, 2);
                    break;

                case 3:
                    setRingtoneFromItem(playlistIndex, 4);
                    break;
            }

            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * runs the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Set a ringtone from a playlist item
     * @param trackIndex Index of the track in the playlist
     * @param ringtoneType Ringtone type
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Each failed check shows its own toast: no mounted external storage, no list, no item at
        // the index, a live stream, or a phone ringtone on a device without telephony.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // get the track
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the types 1, 2 and 4 have names; any other value, for example 3, throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = 0;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;

            case 2:
                nameId = R.string.notification_sound;
                break;

            case 4:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }


    private static boolean isExternalStorageMounted() {
        // The state of external storage is compared with MEDIA_MOUNTED, so a storage mounted
        // read-only does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private static String getAnalyticsEventName()
    {
        // Returns "radio_event"; callers here discard the value.
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Handles click of a playlist item
     *
     * @param itemIndex index of the position that was tapped
     */
    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices are ignored; any other index plays and logs a play event.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627155374_03e8c6432f");
    }

    /**
     * Returns an empty string for a null item or one without title and uri, so callers can fall
     * back to the station name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // build text string
        String text = "";

        // see if the item has any info to add to the base title
        if (audioItem != null) {
            // get track title
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

                // Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B,
                // 1999)". With no title only the URI is used, and a non-empty result is wrapped in
                // listening_to.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += audioItem.album;
                        if (hasArtist) {
                            text += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        text += audioItem.artist;
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        text += audioItem.year;
                    }
                    text += ")";
                }

                // append URL
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else {
                text = "";

                // get the URL for radio stations
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        if (text.length() > 0)
            text = getString(R.string.listening_to, text);

        return text;
    }
}
