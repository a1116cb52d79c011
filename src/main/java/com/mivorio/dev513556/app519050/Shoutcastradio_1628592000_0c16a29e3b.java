/*
 * Shows a fixed list of radio stations in a RecyclerView and drives playback through a bound
 * AudioService, mirroring its broadcast state in the play and pause buttons, a seek bar, a time
 * label and a title line. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by the playlist manager service, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. onStart binds the player and cache services and
 * registers three local receivers, and onStop undoes each of these, so fields filled by the
 * service connections are only dependable between those two calls. Per-track context menu entries
 * set sounds after permission checks, share text, manage cache downloads or open a track info
 * dialog, which is driven through managed dialog ids 2 (info) and 3 (progress while a background
 * task fetches data).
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

public class Shoutcastradio_1628592000_0c16a29e3b extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean debugMode = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. The
     * title, album, status text and pending track use inline literal keys instead, so both methods
     * must be changed together when a key changes.
     */
    private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Launch intent extras, read in onCreate only on a fresh start, never when saved state exists.
     */
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * Set from onToolbarSwatchReady when a real colour arrives, then used as the controls
     * background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved as "StatusText" and restored; the receivers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected and cleared only in onDestroy; almost every playback path tests
     * it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    /**
     * Set either from the return value of bindService in onStart or in onServiceConnected, and
     * cleared in onStop together with audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. Captured in onSaveInstanceState only while
     * the dialog shows, restored in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setTrackInfo and shown by onPrepareDialog, where a null
     * or empty value hides that row; all of them survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It stays non-null while a lookup runs, is saved as
     * "GettingTrackInfo", and a restored value makes onCreate pass a maximum age of 0 and makes
     * dialog 3 start the lookup again.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a stream uri by hasNewBadHtml; equal means the status page lookup is skipped.
     * Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays allow expansion; only then is the playlist loaded, expanded and
     * saved through the manager service and the refresh action offered.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshAdapter, which play track 0 when it is set;
     * onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the platform asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; while null,
     * showRefreshIndicator records its request in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu replays it and
     * hideRefreshIndicator clears it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible; the dialog's OK and cancel handlers clear it,
     * and it is saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * May stay null until the playlist manager broadcasts a loaded or expanded list, so every user
     * is null-checked.
     */
    private Playlist playlist;
    /**
     * Only cleared here, when the cache service disconnects.
     */
    private TrackInfoHolder playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills the default index from StationNames; it picks the station name used
     * in fallback share text.
     */
    int themeAccent = -1;
    /**
     * A sound request in progress across the permission dialogs and system screens, -1 when none.
     * The type holds the menu group 1, 2 or 3, which is mapped to the platform type 1, 2 or 4 only
     * when the sound is set.
     */
    private int ringtoneType = -1;
    private int ringtoneTrack = -1;
    /**
     * Refreshed from PodcastPreferences each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor before any control is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound and bindPending together stop onStart and playTrackAt from binding twice;
     * onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Alternates on every blink tick, so the label flips between hidden and shown.
     */
    private boolean timeVisibleFlag = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, -1 for none; played once, either when the service
     * connects or when the adapter is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Later steps still test audioService for null after this assignment.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            bindPending = false;
            // Does nothing unless the service is playing this activity's playlist.
            updatePlaybackUi();
            // Restarts the blinking time label that onStop stopped, when playback is still paused
            // on this list.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same list replaces the local one, so
                // the rows show the service's current index and state; a different non-empty list
                // is left alone, and an empty or missing one is replaced by this activity's
                // playlist.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track from the launch intent takes precedence over autoPlayPending; both flags
                // are cleared so the play request is sent only once.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file and then merges this activity's own cache file into
            // it.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1628592000_0c16a29e3b_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The loader is dropped with the cache service.
            playlistLoader = null;
        }
    };

    // Toggles the current time view to make it blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            // Starting with timeVisibleFlag false, the first tick hides the label, the second
            // shows it, and so on until stopTimeBlink forces it visible.
            if(currentTimeView != null)
            {
                TextView timeView = currentTimeView;
                int visibility;
                if(timeVisibleFlag)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                timeView.setVisibility(visibility);
                timeVisibleFlag = !timeVisibleFlag;
            }
        }
    });

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };

    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run()
        {
            // Reschedules itself every second only while the service is playing, so the updates
            // end by themselves once playback pauses or stops.
            if(audioService == null)
                return;
            if(seekBar != null)
            {
                int i = audioService.getPosition();
                // A position of -1 means the service has none, and the label then reads 0:00.
                if(i != -1)
                {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                } else
                {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            } else
            {
                int k = audioService.getPosition();
                if(k != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(k));
                } else
                {
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                    currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share line from the title, then any of artist, album and year in parentheses
     * joined by ", ", then the uri when the item allows sharing it. Title "Song", artist "Ann" and
     * year "1999" give "Song (Ann, 1999)"; with only a year it is "Song (1999)". An item with no
     * title falls back to its uri, and a null item to an empty string. A non-empty result is
     * wrapped in the listening_to format; an empty one is returned as it is.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    // The details are collected after the title and closed with ")" below.
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else if(!hasAlbum)
                    {
                        if(hasYear)
                            details = details + year;
                    } else
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The uri is appended after a space; the length test only decides whether that
                // space is added.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void checkRingtonePermission(int i, int j)
    {
        // The request is stored in fields so the asynchronous permission result and the dialog
        // callbacks can finish it or drop it.
        ringtoneType = i;
        ringtoneTrack = j;
        int k = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(k != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for an explanation first when the user has already refused once;
            // otherwise the permission is requested at once.
            if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int l)
                    {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; any other
                        // answer drops the request like a refusal.
                        switch(l)
                        {
                        case -1:
                            // The request code is the stored menu group, which
                            // onRequestPermissionsResult maps to the platform type the same way as
                            // below.
                            ActivityCompat.requestPermissions(Shoutcastradio_1628592000_0c16a29e3b.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, ringtoneType);
                            break;

                        case -2:
                            ringtoneType = -1;
                            ringtoneTrack = -1;
                            break;

                        default:
                            ringtoneType = -1;
                            ringtoneTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        ringtoneType = -1;
                        ringtoneTrack = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
            }
        } else
        {
            // With the permission already held the sound is set at once. The menu group is mapped
            // to the platform type, so group 3 (alarm) becomes type 4, which getRingtoneTypeName
            // turns into alarm_sound.
            switch(i)
            {
            case 1:
                setAsRingtone(j, 1);
                break;

            case 2:
                setAsRingtone(j, 2);
                break;

            case 3:
                setAsRingtone(j, 4);
                break;

            default:
                break;
            }
            // The stored request is always cleared once handled here, whether or not the group
            // matched.
            ringtoneType = -1;
            ringtoneTrack = -1;
        }
    }

    /**
     * maxAgeMillis goes to the playlist manager unchanged. Callers pass 0 or
     * DateUtils.DAY_IN_MILLIS.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED, which PlaylistManagerReceiver adopts, or
        // PLAYLIST_NOT_LOADED, which makes it start an expansion from the resource arrays.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628592000_0c16a29e3b_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // The steps of showing a file's tags, called by Shoutcastradio_1628592000_0c16a29e3b_TrackInfoCallback and
    // Shoutcastradio_1628592000_0c16a29e3b_ShowTrackInfoTask.
    void hideTrackInfoProgress()
    {
        // Only the task reference is dropped; the progress dialog itself is removed in
        // showTrackInfo.
        currentTask = null;
    }

    void resetTrackInfoState()
    {
        pendingTrack = null;
    }

    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo si)
    {
        // Task state is cleared immediately, while the dialog work is posted so it runs on the
        // main thread whatever thread calls this.
        currentTask = null;
        pendingTrack = null;
        if(handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog shows, and the scroll
                    // offset restarts at the top for the new info.
                    removeDialog(3);
                    setTrackInfo(item, si);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode goes to the local playlist, the service's playlist and the preferences, so
        // getPlaylistMode returns it even after recreation.
        if(playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                // Stored by enum name; getPlaylistMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast; the options menu passes null.
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Same three places as the shuffle mode, but the service gets it through its own setter.
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void setTrackInfo(AudioItem item, StreamInfo si)
    {
        String text;
        // StreamInfo.empty() is compared by identity, so only that exact instance counts as no
        // data.
        if(si != null && si != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // With item title "Radio X" and song "Tune" the dialog title becomes "Radio X", two
            // line breaks, then "Tune"; an empty song title leaves just the item title.
            trackInfoTitle = si.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + si.getSongTitle() : item.title;
            // Builds five lines: online or offline depending on a non-zero status, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            text = new StringBuilder()
                    .append(getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(si.currentListeners), Integer.valueOf(si.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(si.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(si.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(si.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        // Artist, album and year are blanked so onPrepareDialog hides those rows for stations.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons and tells them apart by the button value it
        // receives; dismissing without a button goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown only when the service is playing and holds this list;
        // otherwise the play button is. Exactly one of the two is visible whenever both views
        // exist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileExisting(String fileName)
    {
        // False without a bound cache service or with a null or empty file name; otherwise the
        // file at the cache path must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean hasNewBadHtml(String uri)
    {
        // True when the uri differs from the last failing status page; a null uri gives false, and
        // a null lastBadHtml makes any non-null uri true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int i, int j)
    {
        // Stores the request and explains why, then opens the system screen for modifying settings
        // with request code 50; onActivityResult picks the request up again from there.
        ringtoneType = i;
        ringtoneTrack = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int l)
            {
                switch(l)
                {
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package uri points the settings screen at this app's own entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                    startActivityForResult(intent, 50);
                    break;

                case -2:
                    ringtoneType = -1;
                    ringtoneTrack = -1;
                    break;

                default:
                    ringtoneType = -1;
                    ringtoneTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                ringtoneType = -1;
                ringtoneTrack = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service list is not the current one but is the same list, its track
                // position is carried over; a service list that is neither returns without any
                // hand-over.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only when its item there is the one the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri, giving -1 when nothing is playing or
                    // it is not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service already had a playlist,
                // whatever the match result.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            // The toast is created lazily with empty text, then reused for every message.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int color)
    {
        // -1 asks for the colour from the toolbar theme's text colour. When no toolbar theme is
        // found primaryColor keeps its previous value.
        if(color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary colour starts as the primary one and becomes the theme's accent colour
        // when a toolbar theme exists.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        // Play, pause and stop icons are tinted, and the title and time texts coloured, all with
        // primaryColor; missing views are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * i is the track index and j the platform type 1, 2 or 4. Checks run in order: external
     * storage mounted, playlist present, valid non-null item, not a live stream, and, for
     * ringtones (1) only, a device with a phone radio. Each failure shows a long toast and
     * stops. On success, item, folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int i, int j)
    {
        if(!isExternalStorageMounted())
        {
            // A missing external storage stops here before the playlist is looked at.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null)
        {
            AudioItem item = null;
            if(playlist.isValidIndex(i))
                item = playlist.getItem(i);
            if(item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if(item.type.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                    getRingtoneTypeName(j)
                }), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type needs a phone radio; notification and alarm sounds go ahead
            // on any device.
            if(!isCellularPhone() && j == 1)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", j);
            startService(intent);
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String s)
    {
        // The view is looked up once and cached; onStop does not clear this cache.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void playTrackAt(int i)
    {
        // The local current index moves first, even when nothing is played below.
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Plays only when the adapter has an item at the index and the service is known; the
        // service gets this playlist and a play intent carrying the index.
        if((adapter != null ? (AudioItem)adapter.getItem(i) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and set it
            // from the service's now playing text, which it only does when the view is null.
            titleView = null;
            // When not bound, the same intent is used to bind; the UI then updates from
            // onServiceConnected instead of here.
            if(!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title)
    {
        // Stored even when the view cannot be found, so it can still be saved and restored.
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int i)
    {
        int j;
        // Takes the platform type, not the menu group: 1, 2 and 4 are accepted, while 3 or any
        // other value throws IllegalArgumentException.
        switch(i)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

        case 1:
            j = R.string.ringtone;
            break;

        case 2:
            j = R.string.notification_sound;
            break;

        case 4:
            j = R.string.alarm_sound;
            break;
        }
        return getString(j);
    }

    private static String getEventName()
    {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void requestPlaylistExpand()
    {
        // The manager's current playlist is set to an empty one carrying name, automatic source,
        // saved shuffle mode, repeat off and this class as owner. The service then fills it from
        // the four resource arrays, saves it to the json file and answers with PLAYLIST_EXPANDED
        // or ERROR.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1628592000_0c16a29e3b/radio_playlist_39";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628592000_0c16a29e3b_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628592000_0c16a29e3b_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628592000_0c16a29e3b_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628592000_0c16a29e3b_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628592000_0c16a29e3b_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden again by PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
        showRefreshIndicator();
    }

    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1628592000_0c16a29e3b));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls back to the row saved by saveListState, or to the top when none was saved.
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on another list. Paused on this same list does not
                // auto play, so a paused station is not restarted.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                // The launch track is dropped even when it was not played, so it is tried once
                // only.
                autoPlayTrack = -1;
            } else
            {
                // Without a pending request nothing more happens and the flag below is not
                // touched.
                if(!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Shuffle and repeat modes live in this named preferences file, while the list position
        // uses getPreferences, which is private to this activity.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A saved name must be a ShuffleMode constant, since valueOf throws
        // IllegalArgumentException otherwise. The later fallbacks apply only when nothing is
        // saved: the local playlist, then the service, then SEQUENTIAL.
        if(saved != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListState()
    {
        if(layoutManager != null)
        {
            // The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        // The playback state name and current index are written alongside the
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopTimeBlink()
    {
        // The label is made visible because the last blink tick may have left it hidden.
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Compares the service's playlist with the local one by isSamePlaylist; false while either
        // is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        // Before API 23 the settings permission comes with installation, so the answer is always
        // true there.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if(android.provider.Settings.System.canWrite(this))
                canWrite = true;
        } else
        {
            canWrite = true;
        }
        return canWrite;
    }

    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        // The label is reset even when the seek bar cannot be found.
        setCurrentTimeText("0:00");
    }

    /**
     * A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device without a
     * phone radio.
     */
    private boolean isCellularPhone()
    {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            isPhone = false;
        return isPhone;
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(android.os.Environment.getExternalStorageState());
    }

    private void showRefreshIndicator()
    {
        boolean pending;
        // Before the menu exists the request is remembered, so onCreateOptionsMenu can show the
        // spinner later.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshIndicator()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void startTimeBlink()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    private void updatePlaybackUi()
    {
        // Nothing changes while the service holds another playlist.
        if(audioService == null || !isPlayingThisPlaylist())
            return;
        if(audioService.hasCurrentTrack())
        {
            // The title is set only while the view is not yet cached, so the receiver's title
            // texts are not overwritten on every call; playTrackAt and onStop clear the cache to
            // force a refresh.
            if(titleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int i = audioService.getPosition();
            if(i != -1)
                setCurrentTimeText(TimeFormatter.format(i));
            else
                setCurrentTimeText("0:00");
            if(audioService.isPlaying() && currentTimeView != null)
            {
                // Removing before posting leaves only one pending progress tick, however often
                // this runs.
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        } else
        {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628592000_0c16a29e3b_playlist.json");
        // The manager's current playlist must be set before the service runs the SAVE action.
        Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if(position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628592000_0c16a29e3b");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem item = playlist.getItem(i);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // The group id encodes the action and the item id the track index;
                // onContextItemSelected reads both back.
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the other entries only their flags.
            if(ringtoneEnabled && isCellularPhone())
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1628592000_0c16a29e3b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        // 50 is the request code used when opening the settings screen. If the permission is now
        // granted, the stored request continues with the storage check; otherwise it is dropped.
        if(i == 50)
        {
            if(canWriteSettings())
            {
                if(ringtoneType != -1 && ringtoneTrack != -1)
                {
                    checkRingtonePermission(ringtoneType, ringtoneTrack);
                }
            } else
            {
                ringtoneType = -1;
                ringtoneTrack = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Play sends the local playlist's current index, or 0 without a playlist.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int i = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", i);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628592000_0c16a29e3b");
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // Previous and next go through the service when it plays this list; otherwise they
                // only move the local cursor and redraw the rows.
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the stored preference, not on the
                // playlist field.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist
                // or mode counts as OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeat) {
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
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no track and is left to the superclass.
        if(itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6 only stores the track and shows progress dialog 3; onPrepareDialog then starts
        // the lookup.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null)
                {
                    pendingTrack = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Set by groups 11, 14 and 15 so a single play event is logged after the switch.
        boolean trackPlayEvent = false;
        switch(groupId)
        {
        case 1:
            // Groups 1 to 3 each check their own feature flag, then the settings permission, then
            // the storage permission, in that order.
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                    checkRingtonePermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
            }
            break;

        case 2:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                    checkRingtonePermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
            }
            break;

        case 3:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    checkRingtonePermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
            }
            break;

        case 4:
            if(shareEnabled)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null)
                    {
                        String shareText = getShareText(selected);
                        // An item that yields no share text falls back to the station name chosen
                        // by themeAccent.
                        String text = shareText.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, themeAccent)) : shareText;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                    startActivity(intent);
            }
            break;

        // Group 11 downloads and then plays: a PendingIntent to play this index, carrying the
        // playlist id, manager prefix, title and a PendingIntent that reloads the playlist, goes
        // to the cache service with the download request.
        case 11:
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from RequestCodes.next.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.getKeyPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                    Intent loadIntent = Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1628592000_0c16a29e3b_playlist.json");
                    playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(service != null)
                    {
                        if(audioCacheService != null)
                        {
                            // With a bound cache service the request goes directly to it;
                            // otherwise a DOWNLOAD intent carries the same uri with AUTOPLAY set
                            // to true.
                            audioCacheService.download(selected.uri, false, true, service);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        trackPlayEvent = true;
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Group 12 only downloads, with AUTOPLAY false when the cache service must be started by
        // intent.
        case 12:
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                {
                    if(audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        audioCacheService.queueDownload(selected.uri);
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; without one nothing happens.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null)
                    audioCacheService.cancelDownload(selected.uri);
            }
            break;

        case 14:
        case 15:
            playTrackAt(itemId);
            trackPlayEvent = true;
            break;

        case 16:
            // Pause and stop (groups 16 and 17) act only when the chosen row is the service's
            // current track in this same list.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Group 18 resets the saved progress to 0. When the row is the track being played it also
        // stops playback, and the rows are redrawn only when something changed.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean changed = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if(audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                } else if(audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null)
                {
                    // Without a bound cache service the deletion goes through a DELETE intent
                    // instead.
                    if(audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    } else
                    {
                        audioCacheService.delete(selected.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        if(trackPlayEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628592000_0c16a29e3b");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1628592000_0c16a29e3b_activity_title);
        // The radio controls are inflated into the stub; with NO_ID as the inflated id the
        // inflated view keeps the id from its own layout.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        // Only play, pause and stop get this activity as click listener here.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        SeekBar seekBarView = (SeekBar)findViewById(R.id.seekbar);
        if(seekBarView != null)
            seekBarView.setOnSeekBarChangeListener(seekListener);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list rows are laid out vertically by a LinearLayoutManager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeAccent == -1)
            themeAccent = StationNames.getDefaultIndex(this);
        boolean wasShowingTrackInfo = false;
        // wasShowingTrackInfo records whether the info dialog was showing before recreation. It
        // lowers the maximum age passed below to 0.
        if(savedInstanceState != null)
        {
            // Restores the info dialog, lookup and status text state saved by onSaveInstanceState.
            wasShowingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not play
        // the launch track again.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        autoPlayPending = false;
        // When the manager is idle the list is either loaded through it (expandable arrays) or
        // built straight from the four resource arrays and shown at once.
        if(!Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_types, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // A restored info dialog or lookup in progress passes a maximum age of 0.
                // Otherwise one day is passed.
                if(showingTrackInfo || wasShowingTrackInfo || pendingTrack != null)
                    maxAge = 0L;
                else
                    maxAge = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1628592000_0c16a29e3b/radio_playlist_39";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_files, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_titles, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_descriptions, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else
        {
            // While the manager is busy its result arrives later by broadcast; the flags are
            // recomputed only on a fresh start, and the spinner shows if an expansion runs.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_types, R.array.Shoutcastradio_1628592000_0c16a29e3b_track_files);
                needRefreshAction = playlistExpandable;
            }
            android.content.ContextWrapper context = this;
            if(Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.isExpanding(context))
                showRefreshIndicator();
        }
        // The hardware volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch(i)
        {
        default:
            return super.onCreateDialog(i);

        case 2:
            // Managed dialog: created once per id until removeDialog, then filled each time it is
            // shown by onPrepareDialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    // OK and cancel both clear the flag, so the dialog is not shown again after
                    // recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog aborts only a running lookup; with no task it
                    // simply closes.
                    if(currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                // The share item is kept in the action bar with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a spinner requested earlier is shown
        // now that the item exists.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressWhenReady)
                showRefreshIndicator();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running lookup and stops the blink before the service reference is dropped.
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        if(blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved first so refreshAdapter can scroll back to it after the
            // expanded list arrives.
            saveListState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628592000_0c16a29e3b");
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String s = "";
            // Prefers the service's now playing text unless it equals no_track, then appends the
            // current item's uri when shareable; e.g. "Tune" with uri u gives the listening_to
            // text for "Tune" followed by " u". Without a service track the local current item is
            // used, and with nothing at all the station name.
            if(audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, nowPlaying);
                AudioItem current = audioService.getCurrentItem();
                if(current != null && current.hasShareableUri())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + current.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = getShareText(playlist.getCurrentItem());
            }
            String text = s.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, themeAccent)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;

        // Returns false after switching, so the superclass handler also runs for both shuffle
        // entries.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            // Counts as handled even without a service.
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved whenever the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // The info dialog is filled only while the flag is set and its view exists.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section shows heading, divider and text when its value is non-empty and
                // hides all three otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; it is restored only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if(i == 3)
        {
            // Dialog 3 starts the lookup every time it is shown, which is how a restored
            // pendingTrack resumes after recreation.
            final AudioItem track = pendingTrack;
            if(track != null)
            {
                if(track.type.isLiveStream())
                {
                    // A station's status page is fetched unless it failed last time, in which case
                    // empty info is shown at once.
                    if(hasNewBadHtml(track.uri))
                    {
                        pendingTrack = track;
                        // Shoutcastradio_1628592000_0c16a29e3b_DownloadListener remembers a failing status page in
                        // lastBadHtml, so the next request for it skips the network, and shows the
                        // info (empty after a failure).
                        StreamInfoTask.DownloadListener streamListener = new Shoutcastradio_1628592000_0c16a29e3b_DownloadListener(this, track);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { track.uri });
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }
                pendingTrack = track;
                // Shoutcastradio_1628592000_0c16a29e3b_TrackInfoCallback shows the file's tags.
                TrackInfoCallback listener = new Shoutcastradio_1628592000_0c16a29e3b_TrackInfoCallback(this, track);
                // Bundled assets are read through a file descriptor; other items go to a remote
                // lookup.
                if(track.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    currentTask = assetInfoTask;
                    try {
                        String fileSpec = track.uri;
                        // A non-empty folder is prefixed, so folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3"; a null or empty folder uses the uri as it is.
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        if(folder != null && !"".equals(folder)) {
                            fileSpec = folder + "/" + fileSpec;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileSpec) });
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened the lookup is abandoned and the dialog
                        // shows with no stream info, giving the title and description only.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                currentTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[] { track.uri });
                return;
            }
            // Without a pending track the progress dialog is just removed.
            if(handler != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults)
    {
        switch(i)
        {
        // Request codes are menu groups, mapped to platform types 1, 2 and 4 as in
        // checkRingtonePermission; a refusal sets nothing.
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(ringtoneTrack, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(ringtoneTrack, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(ringtoneTrack, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, permissions, grantResults);
            break;
        }
        // The stored request is cleared whatever the result.
        ringtoneType = -1;
        ringtoneTrack = -1;
    }

    /**
     * Applies only to expandable lists. An EXPANDED status triggers a new expansion, and a SAVED
     * one a load with a maximum age of one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            // Ads are refreshed only for expandable lists.
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remembered until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending track is written only when a lookup is running.
        if(pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live view, and only while the dialog is showing.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds only once; onServiceConnected clears bindPending.
        if(!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag comes from bindService's return value, so a failed bind is tried again on the
        // next onStart.
        if(!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(stateReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            // All three receivers use the local broadcast manager, so only broadcasts from this
            // process reach them.
            if(stateReceiver != null)
                localBroadcastManager.registerReceiver(stateReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The seek bar cleared in onStop is looked up again.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Brings the controls up to date when the service is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The expandable playlist is saved unless the manager is already saving or expanding.
        if(playlistExpandable && !Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even while a bind is only pending, since bindService has already registered the
        // connection.
        if(serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // Dropping the cache service makes cache actions fall back to intents until it
            // connects again.
            audioCacheService = null;
        }
        if(stateReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopTimeBlink();
        // Cleared view caches make the next updatePlaybackUi set the title again, and without a
        // seek bar progressRunnable updates only the label.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and forgets any pending spinner request.
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor)
    {
        // -1 means no toolbar colour, and the controls background is left as is. applyThemeColor
        // still runs with themeColor, where -1 means the theme colour.
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // No update when there is no service, or when the service holds a different
                // non-null playlist; a null service playlist keeps the flag true.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                // The repeat mode comes from preferences with OFF as default, and the shuffle mode
                // through getPlaylistMode, so a reloaded list keeps the user's choices.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist loaded = Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // The service's position is carried over first, then the rows are refreshed
                    // and the list saved through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blink when this list is paused in the service.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
                return;
            }
            if("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is built again by expansion from the resource
                // arrays.
                requestPlaylistExpand();
                return;
            }
            if("com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist expanded = Shoutcastradio_1628592000_0c16a29e3b_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist.
                hideRefreshIndicator();
                return;
            }
            // Only ERROR is acted on, and only its ERROR_EXPANDING status, which hides the
            // spinner.
            if(!"com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev513556.app519050.Shoutcastradio_1628592000_0c16a29e3b.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshIndicator();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if(!isPlayingThisPlaylist())
                return;
            if("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the now playing text and the pause button, stops the blink and
                // resets the time to 0:00.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // On stop the title is cleared unless it already reads no_track.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                // Pause keeps the position shown and blinks the label.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position from the broadcast drives the seek bar and label; with no seek
                    // bar only the label is updated.
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text becomes blank while the service
                // is stopped and the title is not already no_track.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no work here; ERROR shows its message as the title.
            if(!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        Shoutcastradio_1628592000_0c16a29e3b activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            // Reads the activity's fields from the background thread and works only with both a
            // playlist and a cache service.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean onWifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if(activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Items of another list are compared against an empty item, so none of them
                    // counts as current.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int l = activity.playlist.size();
                    for(int i = 0; i < l && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if(activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached mark survives only on Wi-Fi with the file present; a
                                // DOWNLOADED entry becomes cached under the same condition and is
                                // reset to NONE otherwise.
                                if(cacheItem.cached)
                                {
                                    if(!(onWifi && activity.isCachedFileExisting(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(onWifi && activity.isCachedFileExisting(cacheItem.fileName))
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are queued again when connected; a PLAYING or
                                // STREAMING mark on any row other than the service's current track
                                // becomes STOPPED.
                                if(connected && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged otherwise.
                            if(sameList && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the player service only the cached marks are checked, by the same
                    // Wi-Fi and file rule.
                    int k = activity.playlist.size();
                    for(int j = 0; j < k && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.cached)
                                {
                                    if(onWifi && activity.isCachedFileExisting(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setCached(uri, false);
                                } else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(onWifi && activity.isCachedFileExisting(cacheItem.fileName))
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
