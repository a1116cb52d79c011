/*
 * Shows a radio-station playlist in a RecyclerView with play, pause and stop controls, a seek bar
 * and a blinking time readout, and drives playback through a bound AudioService and download
 * caching through a bound AudioCacheService. onCreate builds the playlist from resource arrays, or
 * asks the playlist manager service to load a saved JSON copy; PlaylistManagerReceiver then
 * installs the loaded or expanded list and pushes it to the audio service. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it and saves
 * the playlist, so service fields are only live between those two calls. Context-menu actions set
 * sounds after permission checks, share, download, or fetch track info through managed dialog 3
 * (progress) and dialog 2 (result).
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and receives row clicks and
 * context-menu requests from PlaylistAdapter, which onCreateContextMenu and onItemClick turn into
 * playlist actions keyed by row position.
 */
public class Shoutcastradio_1626513381_e6d6f5e91e extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set in onToolbarSwatchReady whenever the swatch is not -1, and used as the background colour
     * of the music_controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and both share paths
     * pass it to StationNames.getName for the fallback "listening to" text.
     */
    int toolbarTheme = -1;
    /**
     * Last text written by setTrackTitle. It is saved under "StatusText" so the title survives
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService in onStart (its return value) or from onServiceConnected;
     * onStop unbinds only when it is set, then clears it together with audioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once per cache-service connection and cancelled in onStop so it cannot keep reading
     * the playlist after the services are unbound.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog, created by onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView, saved under "TrackInfoScrollY" and re-applied by
     * a posted scrollTo in onPrepareDialog so the description reopens at the same place after
     * rotation.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the content of the track-info dialog between showTrackInfo and
     * onPrepareDialog, and are written to and read from the saved-instance bundle so a recreated
     * activity can redraw the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a stream's uri by isNewBadHtml: when they are equal, onPrepareDialog(3) skips
     * the StreamInfoTask and shows the stored title and description with an empty StreamInfo. It
     * is volatile, so a write from another thread is seen by the UI thread, and is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes from the playlist manager (load, expand, save) instead of a
     * direct build from resources; it also makes onStop save the list and onRestart check for
     * updates.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is pending, the next service connection or refreshTrackList
     * plays track 0 and clears it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived while refreshMenuItem did not
     * exist yet; onCreateOptionsMenu calls showRefreshAction when it sees it, and it is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; while set, onPrepareDialog
     * fills the fields and onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * May be swapped for the service's own Playlist instance in onServiceConnected, so that index,
     * shuffle and repeat changes made through either side land on the same object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoHolder pendingCacheItem;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Sound type of a pending "set as" request: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * same number is used as the permission request code, so onRequestPermissionsResult can map
     * the answer back to a RingtoneManager type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the pending "set as" request, -1 when none; reset together with
     * pendingPermissionType on every outcome.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType podcastPrefs = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested covers the gap between bindService and onServiceConnected, so onStart and
     * playTrack do not bind twice and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both its context-menu entry in onCreateContextMenu and the matching action
     * in onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareShownAsAction = true;
    /**
     * Current phase of the blinking time display, flipped on every BlinkTimer tick.
     */
    private boolean timeVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread where dialogs may be touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * exactly once, by whichever of onServiceConnected or refreshTrackList first has both a
     * playlist and the service, and it takes precedence over pendingRefresh.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service; getting it through
            // that reference lets the activity call the service's methods directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Cleared here because the pending bind has finished; onStop still unbinds because
            // serviceBound is now set.
            bindRequested = false;
            updateNowPlaying();

            // Blink the time display while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeHider != null) {
                    timeHider.start();
                }
            }

            // The playlist can still be null while the playlist manager loads it;
            // PlaylistManagerReceiver then hands the list to the service once it arrives.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty list may be playing; only when it is
                // the same playlist does the activity adopt the service's instance, otherwise the
                // service's list is left alone and no playlist is sent.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Replace activity's playlist with service's if they contain the same items
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps the current index and playback
                        // state the service already has, which the activity's freshly built copy
                        // would not.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else { // audioService has no playlist so send the playlist to it
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Example: launched with AutoPlayTrack 2, the bind plays track 2 and resets
                // autoPlayTrack to -1 and pendingRefresh to false, so neither onServiceConnected
                // again nor refreshTrackList plays a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else {
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName Name, IBinder binder) {
            // Runs each time the cache service binds, which happens after every onStart, so the
            // cache database switch and merge and the sync task repeat on each return to the
            // screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Setup cache database
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1626513381_e6d6f5e91e_cache.dat");
            // The task gets the activity through a field rather than holding it implicitly, and
            // onStop cancels it through cacheTask.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1626513381_e6d6f5e91e.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the pending cache item here keeps it from referring to a service that is
            // gone.
            pendingCacheItem = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible; started when playback of this
     * playlist is paused and stopped on Playing, Stopped, Preparing and onStop, which then force
     * the view visible.
     */
    private BlinkTimer timeHider = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Hands the seek listener the service only while it plays this playlist, and null
            // otherwise.
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };
    /**
     * Reads the service position once, shows it on the seek bar and time text, and re-posts itself
     * one second later only while the service is playing, so the chain ends by itself on pause or
     * stop. A position of -1 is shown as "0:00". updateNowPlaying starts the chain, and onStop
     * removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int currentPos = audioService.getPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int currentPos = audioService.getPosition();

                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Track whose info is being fetched. onPrepareDialog(3) reads it to pick the fetch task, and
     * it is saved under "GettingTrackInfo" so a recreated activity can restart the request.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelling the progress dialog or onDestroy cancels it with
     * interruption, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTrackTask;

    /**
     * Example: title "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)"; with
     * only a year, "Song (1999)". Streams add a space and the url. With no title, the url alone is
     * used. A non-empty result is wrapped in listening_to; an empty one, as for a null item, is
     * returned as it is.
     */
    private String describeItem(AudioItem info) {
        String description = "";

        if (info != null) {
            final String infoTitle = info.title;

            if (infoTitle != null && infoTitle.length() > 0) {
                final String infoAlbum = info.album;
                final String infoArtist = info.artist;
                final String infoYear = info.year;
                final boolean hasAlbum = infoAlbum != null && infoAlbum.length() > 0;
                final boolean hasArtist = infoArtist != null && infoArtist.length() > 0;
                final boolean hasYear = infoYear != null && infoYear.length() > 0;

                // The parenthesis lists album, artist and year in that order, joined by ", " and
                // skipping empty ones; for example artist "B" and year "1999" with no album give
                // "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    description += infoTitle + " (";

                    if (hasAlbum) {
                        description += infoAlbum;

                        if (hasArtist) {
                            description += ", " + infoArtist;
                        }

                        if (hasYear) {
                            description += ", " + infoYear;
                        }
                    } else if (hasArtist) {
                        description += infoArtist;

                        if (hasYear) {
                            description += ", " + infoYear;
                        }
                    } else if (hasYear) {
                        description += infoYear;
                    }

                    description += ")";
                } else {
                    description = infoTitle;
                }

                // Only items whose uri is shareable get the url appended, and a space separates it
                // from any text before it.
                if (info.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += info.uri;
                }
            } else {
                // Untitled item: the url alone is the description when present, else the result
                // stays empty and the caller's fallback applies.
                final String infoUrl = info.uri;

                if (infoUrl != null && infoUrl.length() > 0) {
                    description = info.uri;
                }
            }
        }

        // Only a non-empty description is wrapped in the listening_to string, so callers test for
        // "" to detect that nothing was available.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Entry point for "set as sound" after write-settings access is settled. The type and index
     * are stored first because the permission answer arrives later in onRequestPermissionsResult,
     * which reads them back. With storage permission already granted the sound is set at once;
     * otherwise the request goes through the rationale dialog or straight to the system prompt,
     * using type as the request code.
     */
    private void requestRingtoneSet(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        // Check if we have permission to write to storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Positive requests the permission with the stored type as request code; negative,
                // any other button and cancel all clear the pending request so a later answer
                // cannot act on stale values.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Shoutcastradio_1626513381_e6d6f5e91e.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission was already granted
            switch (type) {
                // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
                // types, matching the group ids of the context menu entries.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Should not get here
            }

            // Cleared after the immediate path too, so pending values only live while a permission
            // prompt or settings screen is open.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing the maximum
     * acceptable age in milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded
     * broadcasts it is registered for.
     */
    private void startPlaylistLoad(long ageMilliseconds) {
        final Intent myIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.action.LOAD",
                null,
                this,
                Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.class);
        myIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1626513381_e6d6f5e91e_playlist.json");
        myIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(myIntent);
    }

    /**
     * Only drops the reference to the running info task; it neither cancels it nor closes a
     * dialog.
     */
    void hideTrackInfoProgress() {
        pendingTrackTask = null;
    }

    void resetTrackInfoState() {
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a finished info lookup. It clears the pending task and item first, so a later
     * cancel of the progress dialog has nothing to cancel, then does the dialog work in a runnable
     * posted to mainHandler. That runnable removes progress dialog 3, fills the trackInfo fields,
     * sets showingTrackInfo and shows dialog 2, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        pendingTrackTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A null or the shared empty StreamInfo means no stream data, so only the
                    // title is shown and the Shoutcast section stays empty and hidden.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String br = System.getProperty("line.separator");
                        final String streamName = streamInfo.getSongTitle();

                        // Example: track "Radio X" with current song "Tune" gives "Radio X", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio X".
                        trackInfoTitle = streamName.length() > 0 ? track.title + br + br + streamName : track.title;

                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak, maximum listeners, then bitrate, each formatted by its
                        // string resource.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + br +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object, then stores its name under "PLAYLIST_MODE", where getPlaylistMode reads it
     * back first. commit writes synchronously, so the saved mode is in place before this returns.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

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
     * Same pattern as setShuffleMode for repeat: the service is told through setRepeatMode, the
     * activity's playlist field is set directly, and the name is stored under "REPEAT_MODE" for
     * getDefaultRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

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
     * True only when the cache service is bound, the file name is non-empty and the file at the
     * cache service's path for that name exists on disk; CacheSyncTask uses it to reconcile cache
     * records with the files actually present.
     */
    private static boolean isCachedFile(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Pushes a newly loaded or expanded playlist to the service. If the service's list differs
     * from the activity's playlist and is not the same playlist as the new one, the service is
     * left untouched. Otherwise the new list takes over the service's current track and playback
     * state before being set, so playback continues on the right row.
     */
    private static void setPlaylistOnService(Shoutcastradio_1626513381_e6d6f5e91e activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The receivers have already assigned the new list to activity.playlist, so this
                // compares the service's list with the new one; an exact match needs no index
                // carried over.
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first by item and
                    // then by uri; for example, a track that moved from row 4 to row 6 is found at
                    // 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        final AudioItem currentItem = activity.audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Reads what setRepeatMode stored, defaulting to OFF; Enum.valueOf throws
        // IllegalArgumentException for a stored name that is no longer a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * One click listener serves both buttons, which is why the callers switch on which; a back
     * press or outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        builder.show();
    }

    /**
     * The pause button is shown only while playing is true and the service plays this playlist,
     * and the play button otherwise, so another playlist's playback leaves this screen showing
     * play. Views are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        final boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url always yields false; any other url yields true unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request like requestRingtoneSet, then asks the user to open this app's
     * system write-settings screen. It is opened with request code 50, which onActivityResult
     * matches in order to retry requestRingtoneSet once access is granted.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        // Call onActivityResult if the user allows us to modify system settings
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String Message) {
        if (Message != null && Message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(Message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means "take the text colour of the toolbar theme"; if the theme attribute is
     * missing too, primaryColor keeps its previous value. Any other swatch is used directly. The
     * play, pause and stop icons are tinted with SRC_IN, which keeps their shapes and replaces
     * their colour, and the title and time texts get the same colour.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            final int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                final Context theme = ThemeUtils.getThemedContext(this, themeAttr);
                swatchColor = ThemeUtils.getTextColor(theme);
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        // The accent starts as the primary colour and is replaced by the themed accent only when a
        // toolbar theme is defined.
        accentColor = primaryColor;
        final int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            final Context theme = ThemeUtils.getThemedContext(this, themeAttr);
            accentColor = ThemeUtils.getAccentColor(theme, primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and a phone radio when a ringtone is asked for. Each failure shows
     * its own long toast. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and its result is broadcast to SetRingtoneReceiver's actions.
     */
    private void setAsRingtone(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem info = null;

                if (playlist.isValidIndex(track)) {
                    info = playlist.getItem(track);
                }

                if (info != null) {
                    if (info.type.isLiveStream()) {
                        // Live streams can't be set as a sound
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE){
                        // Ringtones need a phone
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        final Intent myIntent = new Intent(this, SetRingtoneService.class);
                        myIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", info);
                        myIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        myIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(myIntent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the time view up lazily, and writes only if the layout has one.
     */
    private void setTimeText(final String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and starts the
     * service's play action with the index. If the service is not bound yet, it binds with the
     * same intent, and the connection callback then refreshes the display; otherwise the display
     * is refreshed at once. Nothing is played when the adapter has no item at that position or the
     * service is not connected.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem info = adapter != null ? (AudioItem)adapter.getItem(track) : null;

        if (info != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent myIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Shoutcastradio_1626513381_e6d6f5e91e.this,
                    audioService.getClass());
            myIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", track);

            startService(myIntent);

            // updateNowPlaying writes the title only while this cached view is null, so dropping
            // it makes the next refresh show the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(myIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is updated before the view so the text is kept for saving even when the layout
     * has no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from system settings
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    // Go ahead and make the requested changes as necessary
                    requestRingtoneSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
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
        if (v != null) {
            final int targetId = v.getId();

            if (targetId == R.id.play) {
                if (audioService != null) {
                    // Handing the playlist over first makes the service play this screen's list
                    // even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent myIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Shoutcastradio_1626513381_e6d6f5e91e.this,
                            audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    myIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    myIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(myIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent(
                            "Radio",
                            "Play",
                            "Shoutcastradio_1626513381_e6d6f5e91e");
                }
            } else if (targetId == R.id.pause) {
                if (audioService != null) {
                    Intent myIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Shoutcastradio_1626513381_e6d6f5e91e.this,
                            audioService.getClass());

                    startService(myIntent);
                }
            } else if (targetId == R.id.stop) {
                if (audioService != null) {
                    final Intent myIntent = new Intent(audioService.getStopAction(),
                            null,
                            Shoutcastradio_1626513381_e6d6f5e91e.this,
                            audioService.getClass());

                    startService(myIntent);
                }
            } else if (targetId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent myIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            Shoutcastradio_1626513381_e6d6f5e91e.this,
                            audioService.getClass());

                    startService(myIntent);
                } else if (playlist != null) {
                    // Without this playlist playing, prev only moves the highlighted row; the
                    // adapter redraw shows the new selection.
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if (targetId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent myIntent = new Intent(audioService.getNextAction(),
                            null,
                            Shoutcastradio_1626513381_e6d6f5e91e.this,
                            audioService.getClass());

                    startService(myIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if (targetId == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode mode = getPlaylistMode();

                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (targetId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = false;
        final int itemId = item.getItemId();

        if (itemId != -1) {
            final int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    // Ringtone Action - setAsRingtone calls setAsRingtone Intent Service
                    if (ringtoneAllowed) {
                        // Setting any system sound needs write-settings access first; without it
                        // the user is sent to the settings screen, and onActivityResult resumes
                        // with requestRingtoneSet.
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }

                    break;

                case 2:
                    // Notification Action - setAsNotification calls setAsRingtone Intent Service
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }

                    break;

                case 3:
                    // Alarm Action - setAsAlarm calls setAsRingtone Intent Service
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }

                    break;

                case 4:
                    // Share sound via compatible apps
                    if (shareAllowed) {
                        Intent intent = null;
                        String subject = "";

                        if (playlist != null) {
                            // The shared text comes from the long-pressed row's item, not from the
                            // track that is currently playing.
                            final AudioItem info = playlist.getItem(itemId);

                            if (info != null) {
                                // describeItem wraps only non-empty text in listening_to, so the
                                // station-name fallback below applies when there is no text.
                                subject = describeItem(info);

                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, StationNames.getName(this, toolbarTheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        // Send Intent
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case 6:
                    // Request track info
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemId);

                        if (trackItem != null) {
                            pendingItem = trackItem;
                            // Shows progress dialog 3; its onPrepareDialog reads pendingItem and
                            // starts the matching info task.
                            showDialog(3);
                        }
                    }

                    break;

                case 11:
                    // Download the track and play it once downloaded
                    if (playlist != null) {
                        final AudioItem info = playlist.getItem(itemId);

                        // Only downloadable items that are not live streams can be fetched; other
                        // items fall through silently.
                        if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                            // The play PendingIntent and the playlist-load PendingIntent each take
                            // a fresh request code, so the two service PendingIntents are created
                            // as separate entries rather than one replacing the other.
                            int cacheRequestCode = RequestCodes.next();

                            final Playlist saveList = playlist;
                            final String title = info.title;
                            // The play intent is not started now: it is wrapped in a PendingIntent
                            // and passed to the download as its autoplay action. It carries the
                            // track index, playlist id, playlist-manager action prefix, optional
                            // title and a PendingIntent that reloads this playlist file.
                            Intent myIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            myIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                            myIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                            if (saveList != null) {
                                myIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", saveList.id);
                            }

                            myIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                myIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                            }

                            // Intent that reloads the playlist
                            final Intent playlistLoadService = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1626513381_e6d6f5e91e_playlist.json");

                            myIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            playlistLoadService,
                                            0));

                            final PendingIntent pendingPlay = PendingIntent.getService(this,
                                            cacheRequestCode,
                                            myIntent,
                                            0);

                            if (pendingPlay != null) {
                                // A bound cache service takes the download directly; otherwise the
                                // same uri, autoplay flag and autoplay PendingIntent go to the
                                // cache service as a DOWNLOAD start intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(info.uri, false, true, pendingPlay);
                                } else {
                                    final Intent downloadService = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadService.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", info.uri);
                                    downloadService.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    downloadService.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadService);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                                Analytics.logEvent(
                                        "Radio",
                                        "Play",
                                        "Shoutcastradio_1626513381_e6d6f5e91e");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case 12:
                    // Download audio file to storage for future playback
                    if (playlist != null) {
                        final AudioItem info = playlist.getItem(itemId);

                        if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                            // Same bound-or-intent split as the case above, but without autoplay,
                            // so the file is only stored.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(info.uri);
                            } else {
                                final Intent downloadService = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", info.uri);
                                downloadService.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(downloadService);
                            }
                        }
                    }

                    break;

                case 13:
                    // Cancel download request
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem info = playlist.getItem(itemId);

                        if (info != null) {
                            audioCacheService.cancelDownload(info.uri);
                        }
                    }

                    break;

                case 14:
                    // Play action
                    playTrack(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent(
                            "Radio",
                            "Play",
                            "Shoutcastradio_1626513381_e6d6f5e91e");

                    break;

                case 15:
                    // Same as play, only differs graphically
                    playTrack(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent(
                            "Radio",
                            "Play",
                            "Shoutcastradio_1626513381_e6d6f5e91e");

                    break;

                case 16:
                    // Pause action (if playing by index)
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // Pause and stop from the menu act only on the row that is the current
                        // track of the playlist the service is playing; other rows do nothing.
                        boolean isCurrentIndex = playlist.isCurrentIndex(itemId);

                        if (isCurrentIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent myIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Shoutcastradio_1626513381_e6d6f5e91e.this,
                                    audioService.getClass());
                            startService(myIntent);
                        }
                    }

                    break;

                case 17:
                    // Stop action (if playing by index)
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean isCurrentIndex = playlist.isCurrentIndex(itemId);

                        if (isCurrentIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent myIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    Shoutcastradio_1626513381_e6d6f5e91e.this,
                                    audioService.getClass());
                            startService(myIntent);
                        }
                    }

                    break;

                case 18:
                    // Clear audio cache
                    if (audioService != null && playlist != null) {
                        // For the track that is playing, playback is stopped before its cache
                        // progress is set to 0; for any other row only the progress is reset,
                        // which needs the cache service. The list is redrawn only when something
                        // changed.
                        boolean isCurrentIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (isCurrentIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            isHandled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            isHandled = true;
                        }

                        if (isHandled) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // Delete audio file from storage
                    if (playlist != null) {
                        final AudioItem info = playlist.getItem(itemId);

                        if (info != null) {
                            // Deletes the downloaded file through the bound cache service, or
                            // through a DELETE start intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.delete(info.uri);
                            } else {
                                final Intent deleteService = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteService.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", info.uri);
                                startService(deleteService);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title to Shoutcastradio_1626513381_e6d6f5e91e
        setToolbarTitle(R.string.Shoutcastradio_1626513381_e6d6f5e91e_activity_title);

        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                // Hide as unable to inflate viewStub layout
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set click listeners on controls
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

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip re-measuring itself on each update.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = StationNames.getDefaultIndex(this);
        }

        boolean refreshListScroll = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info request was still in flight when the activity was destroyed; this
            // forces the playlist to be reloaded below with a maximum age of 0.
            refreshListScroll = pendingItem != null;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent parentIntent = getIntent();

        // Read only on a fresh launch, so a rotation does not start the auto-play track again.
        if (parentIntent != null && savedInstanceState == null) {
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
            parentIntent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // Load the playlist unless the playlist manager is already loading it
        if (!Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_types, R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_files);

            if (playlistExpandable) {
                // Show refresh action and load the stored playlist if still fresh
                needRefreshAction = true;

                // The maximum age is 0 when the track-info dialog is being restored or a request
                // was in flight, otherwise 24 × 3600 × 1000 = 86,400,000 ms, one day.
                startPlaylistLoad(showingTrackInfo || refreshListScroll ? 0 : 24 * 3600 * 1000);
            } else {
                // Load the resources into the playlist and populate the track list
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The name identifies the playlist; expandPlaylist builds with the same name,
                // shuffle and repeat settings, so both routes describe the same list.
                playlistBuilder.name = "Shoutcastradio_1626513381_e6d6f5e91e/radio_playlist_3";

                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_files,
                        R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_titles,
                        R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_descriptions,
                        R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Needed only on this path; the loading paths call it from PlaylistManagerReceiver
                // once the list arrives.
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // While a load is already running, a fresh launch still works out whether the
                // refresh action is needed; on recreation the restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_types, R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_files);
            }

            // Shows progress for an expansion started earlier, or defers it through
            // startProgressWhenReady until the menu exists.
            if (Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize advertising
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with theme colours; onToolbarSwatchReady recolours the controls later when a
        // swatch colour arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its fields and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    // Clearing the flag on OK and on cancel stops the dialog from
                                    // being reopened or its scroll saved on the next recreation.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  showingTrackInfo = false;
                              }
                          })
                        .create();

            case 3:
                final ProgressDialog fetchingTrackInfoDialog = new ProgressDialog(this);
                fetchingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                fetchingTrackInfoDialog.setIndeterminate(true);
                fetchingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the fetch and removes the
                        // dialog, so the next showDialog(3) creates and prepares it fresh; when no
                        // task is pending, nothing is done.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return fetchingTrackInfoDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, optionsMenu);

        if (shareShownAsAction) {
            final MenuItem shareItem =
                optionsMenu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the base class finishes the menu setup.
        return super.onCreateOptionsMenu(menuInflater, optionsMenu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingItem = null;

        if (timeHider != null) {
            timeHider.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshTrackList can restore
                // it when the expanded list arrives.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent(
                        "Radio",
                        "Refresh",
                        "Shoutcastradio_1626513381_e6d6f5e91e");

                isHandled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }

                break;

            case R.id.share: {
                String subject = "";

                // Prefers what the service is playing (its title, unless that is the no_track
                // text, plus a shareable uri), then the playlist's current item through
                // describeItem, and finally the station name, so the shared text is never empty.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String nowPlaying = audioService.getTrackTitle();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }

                        subject = subject + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeItem(playlist.getCurrentItem());
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, StationNames.getName(this, toolbarTheme));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);

                isHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // isHandled stays false for both shuffle items, so after the mode changes the item
                // is also passed to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Reported as handled even when the service is not connected and nothing is
                    // stopped.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                isHandled = true;
                break;

            default:
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainedConfig = false;
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            Analytics.logEvent(
                    "Radio",
                    "Play",
                    "Shoutcastradio_1626513381_e6d6f5e91e");
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Pre-populate the dialog fields before showing it
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (view != null) {
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);

                        }

                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog's layout, when
                                // the ScrollView has a height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:
                // Live streams use StreamInfoTask unless the url equals lastBadHtml; assets are
                // read through an AssetFileDescriptor; anything else is fetched remotely. Each
                // task reports through a listener bound to this activity and the item.
                final AudioItem info = pendingItem;

                if (info != null) {
                    if (info.type.isLiveStream()) {
                        if (isNewBadHtml(info.uri)) {
                            pendingItem = info;

                            final StreamInfoTask.DownloadListener listener = new Shoutcastradio_1626513381_e6d6f5e91e_DownloadListener(this, info);
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(info.uri);
                        } else {
                            // Use empty StreamInfo to display track title and last known track data
                            showTrackInfo(info, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = info;
                        final TrackInfoCallback listener = new Shoutcastradio_1626513381_e6d6f5e91e_TrackInfoCallback(this, info);

                        if (info.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);

                            pendingTrackTask = task;

                            String url = null;
                            try {
                                url = info.uri;
                                // The playlist's folder, or the default audio folder without a
                                // playlist, is prefixed to the uri; for example folder "audio" and
                                // uri "a.mp3" open "audio/a.mp3".
                                final String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the dialog still opens with the title and description from
                                // the item.
                                ioe.printStackTrace();

                                pendingTrackTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(info, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(info.uri);
                        }
                    }
                } else {
                    // With no pending item, such as after recreation without a stored request, the
                    // progress dialog is removed instead of spinning forever.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    // Go ahead to setting ringtone
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    // Go ahead to setting notification
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    // Go ahead to setting alarm
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                // Let parent deal with this
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000); // Check for update if saved more than a day ago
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
        retainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                // Read from the live ScrollView so the dialog reopens at the offset the user left.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Preserve this as it may have been started before onSaveInstanceState and therefore won't be shown in onCreateMenuOptions
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        podcastPrefs = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent myIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            myIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(myIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Stores bindService's return value, so onStop unbinds only when the system accepted
            // the bind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks register each receiver once; onStop unregisters them and nulls the
        // fields so the next onStart registers fresh ones.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // onServiceConnected starts the blinker again after the next bind if playback is still
        // paused.
        if (timeHider != null) {
            timeHider.stop();
        }
        // The time view is left visible and its one-second updater removed, so no callback keeps
        // running while the screen is stopped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so the next onStart and updateNowPlaying look them up again,
        // and the title gets rewritten.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlView != null) {
                controlView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private SharedPreferences getPrefs() {
        // Named preferences file that holds the saved PLAYLIST_MODE and REPEAT_MODE values.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved mode wins; without one it falls back to the activity's playlist, then the
        // service, then SEQUENTIAL. An unknown saved name makes Enum.valueOf throw.
        Playlist.ShuffleMode mode = null;
        final String saved = getPrefs().getString("PLAYLIST_MODE", null);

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

    private void restoreListScroll() {
        // Reads the position saveListState wrote to this activity's own preferences, scrolling to
        // 0 when none was saved.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        // Saves the first fully visible row, using 0 when none is fully visible
        // (RecyclerView.NO_POSITION); with a playlist it also records the playback state name and
        // current index.
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing; otherwise it depends on
        // Playlist.isSamePlaylist against the service's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M) there is no runtime write-settings check, so access counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetTimeDisplay() {
        // Puts the seek bar at 0 and the time text at "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        // Counts as having telephony when the TelephonyManager is unavailable; otherwise a phone
        // type of PHONE_TYPE_NONE means no phone radio.
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;

    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise it only sets
        // startProgressWhenReady so onCreateOptionsMenu applies it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears any deferred request, so a menu created afterwards does not show progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. It sets the title only when the title
     * view is not cached, shows the position or "0:00", restarts the one-second updater while
     * playing, and updates the play and pause buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            final boolean hasTrack = audioService.hasCurrentTrack();

            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                final int currentPos = audioService.getPosition();

                setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");

                final boolean isPlaying = audioService.isPlaying();

                if (isPlaying && timeCurrentView != null) {
                    // Removing any queued updater first keeps repeated calls from running several
                    // one-second chains at once.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through a static setter before the SAVE intent is
     * started, so the service reads this list when handling the save.
     */
    private void savePlaylist() {
        final Intent myIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.action.SAVE",
                null,
                this,
                Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.class);

        myIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1626513381_e6d6f5e91e_playlist.json");
        Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(myIntent);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback, on a background thread. doInBackground returns whether anything changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1626513381_e6d6f5e91e activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean taskResult = (Boolean)result;

            // The redraw is skipped when the task was cancelled, as onStop does.
            if (!isCancelled() && taskResult && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cache = activity.audioCacheService;
            if (currentPlaylist != null && cache != null) {
                final boolean wifiNetwork = NetworkState.isWifi();
                final AudioService myService = activity.audioService;

                if (myService != null) {
                    final boolean thisPlaying = currentPlaylist.isSamePlaylist(myService.getPlaylist());
                    // When another playlist plays, the items are compared with an empty item, and
                    // thisPlaying is false anyway, so no item of this list receives a playback
                    // state.
                    final AudioItem currentItem = thisPlaying ? myService.getCurrentItem() : AudioItem.empty();
                    final int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            final String url = item.uri;
                            final boolean currentTrack = item.matches(currentItem);

                            // Check for remove from cache
                            if (cache.isCached(url)) {
                                final CacheItem cacheItem = cache.getCacheItem(url);

                                // A record marked cached whose file is gone is marked uncached.
                                if (cacheItem.cached) {
                                    final boolean fileAvailable = isCachedFile(cache, cacheItem.fileName);

                                    if (!fileAvailable) {
                                        cache.setCached(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileAvailable = isCachedFile(cache, cacheItem.fileName);

                                    if (fileAvailable) {
                                        cache.setCached(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads are re-queued only on wifi, and only for
                                // downloadable, non-live items.
                                if (wifiNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!thisPlaying || !currentTrack)) {

                                    cache.setState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; no change otherwise.
                            if (thisPlaying && currentTrack) {
                                if (myService.isPlaying()) {
                                    if (myService.isStreaming()) {
                                        cache.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (myService.isPaused()) {
                                    cache.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            final String url = item.uri;

                            if (cache.isCached(url)) {
                                final CacheItem cacheItem = cache.getCacheItem(url);

                                // Check for orphaned cache item
                                if (cacheItem.cached) {
                                    final boolean fileAvailable = isCachedFile(cache, cacheItem.fileName);

                                    if (fileAvailable) {
                                        // A cached record whose file exists needs no change, so
                                        // the loop moves on without marking the list as updated.
                                        continue;
                                    }

                                    cache.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    final boolean fileAvailable = isCachedFile(cache, cacheItem.fileName);

                                    if (fileAvailable) {
                                        cache.setCached(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }
    }

    /**
     * Receives the ringtone service's result broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * playlist with the saved repeat and shuffle modes, is pushed to the service and shown; a
     * failed load starts an expansion from resources; an ERROR_EXPANDING error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace audioService's playlist if currently playing this playlist
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // updateService was computed above, before playlist is replaced here, so it
                // compares the service's playlist with the old one. Moving that line below this
                // point would compare the service against the newly loaded list instead. On every
                // load the repeat mode is set to the saved one, else OFF, while shuffle comes from
                // getPlaylistMode.
                final Playlist thePlaylist = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getCurrentPlaylist();

                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service's playlist - covers case where service already exists
                    setPlaylistOnService(Shoutcastradio_1626513381_e6d6f5e91e.this, playlist);

                    // Shows the new list, restores its scroll and may start autoPlayTrack or a
                    // pending refresh.
                    refreshTrackList();

                    // A freshly loaded list is written back at once through the playlist manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Restarts the blinking time when the service is paused on this playlist,
                    // since the blinker does not run until a state broadcast or a bind starts it.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeHider != null) {
                            timeHider.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from the resources instead
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace audioService's playlist if currently playing this playlist
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same sequence as PLAYLIST_LOADED but without saving, since the EXPAND intent
                // already asks the manager to save after expanding.
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist thePlaylist = Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.getCurrentPlaylist();

                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistOnService(Shoutcastradio_1626513381_e6d6f5e91e.this, playlist);

                    refreshTrackList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the refresh progress always ends on
                // this broadcast.
                hideRefreshAction();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // An unknown status name makes Enum.valueOf throw IllegalArgumentException.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    /**
     * Starts an expansion: an empty playlist with this screen's name and modes is handed to the
     * manager through its static setter, and the EXPAND intent names the resource arrays to fill
     * it from, the file to save to and a save-after-expanding flag. The refresh progress is shown
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent myIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1626513381_e6d6f5e91e.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.class);

        // Hand an empty playlist to the playlist manager to be expanded
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Shoutcastradio_1626513381_e6d6f5e91e/radio_playlist_3";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Shoutcastradio_1626513381_e6d6f5e91e_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Set its intent data
        myIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_files);
        myIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_titles);
        myIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_descriptions);
        myIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1626513381_e6d6f5e91e_track_types);
        myIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1626513381_e6d6f5e91e_playlist.json");
        myIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(myIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. With a connected service it consumes autoPlayTrack or pendingRefresh, and each
     * value is used once.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1626513381_e6d6f5e91e));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; a service paused on this same
                // playlist, or playing anything, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Updates the controls from the audio service's state, position, title and error broadcasts,
     * but only while the service plays this playlist; broadcasts about other playlists are dropped
     * at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Not functional without a playlist
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name; Playing and Preparing show the pause
                // button and a steady time, Paused starts the blinker, Stopped resets the time and
                // blanks a real title.
                switch(AudioService.PlaybackState.valueOf(playbackState)) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);

                        if (timeHider != null && timeCurrentView != null) {
                            timeHider.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayButtons(false);

                        if (timeHider != null) {
                            timeHider.start();
                        }

                        break;

                    case Stopped:
                        resetTimeDisplay();
                        updatePlayButtons(false);

                        if (timeHider != null && timeCurrentView != null) {
                            timeHider.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayButtons(true);

                        if (timeHider != null && timeCurrentView != null) {
                            timeHider.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused markers
                // follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0 and shows as its formatted time.
                    final int currentPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    final int currentPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. While the service is stopped and the
                // current title is a real one, any incoming text is replaced with an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a missing message leaves the title
                // unchanged.
                final String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");

                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1626513381_e6d6f5e91e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    private static boolean firstResume = true;
}
