/*
 * Shows a playlist of radio streams and tracks, and drives playback through a bound AudioService
 * and cached downloads through a bound AudioCacheService. onCreate builds the playlist straight
 * from resource arrays, or, when the list is expandable, asks the playlist manager service to load
 * or expand it; PlaylistManagerReceiver then adopts the loaded list and hands it to the audio
 * service. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves the playlist, cancels the cache sync and undoes each bind and registration. Playback
 * changes come back through AudioServiceReceiver, which updates the title, time, seek bar,
 * play/pause buttons and pause blink. Context-menu items carry the row position as their id and an
 * action as their group, and lead to the track-info dialogs, ringtone setting behind permission
 * steps, sharing or cache actions.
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

public class Shoutcastradio_1608746446_e9fc91fd4d
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sShowHints = true;

    /**
     * The list shown in the recycler view. It is replaced by each playlist the manager broadcasts,
     * and onServiceConnected swaps in the service's own instance when both describe the same
     * playlist, so that index and state are shared.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it set. Nearly every use checks it for null first.
     */
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    /**
     * Cleared when the cache service disconnects; no other shown code reads or writes it.
     */
    private TrackInfoHolder cacheServiceRef;
    /**
     * Holds the return value of bindService from onStart, and is set again on connect, so onStop
     * unbinds whenever a bind was accepted, even before the connection arrived.
     */
    private boolean cacheServiceBound;
    /**
     * Stays -1 until onCreate picks the default station index; the share paths use it for the
     * fallback text built from the station name.
     */
    int stationId = -1;
    /**
     * Holds a sound request across the permission dialog, the system settings screen and the
     * permission result: 1 ringtone, 2 notification, 3 alarm. -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist row position to use as a sound, passed on as the
     * track argument of setSoundFromTrack; -1 when nothing is pending.
     */
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarSwatch;
    /**
     * Overwritten by applyThemeColor with the toolbar theme's text color or with the title color
     * from the swatch callback.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onServiceConnected, so onStart does not bind twice while a
     * connection is on its way, and onStop still unbinds a bind that has not yet connected.
     */
    private boolean bindRequested = false;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Saved and restored across recreation; when true the playlist comes from the manager service
     * and onStop saves it back.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; onServiceConnected and refreshPlaylistView each clear it once they
     * have decided whether to start the first track.
     */
    private boolean autoPlayFirstPending;

    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needsRefreshAction;
    /**
     * Null until the options menu is built, and also null when the refresh item was removed;
     * showRefreshBusy and hideRefreshBusy depend on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the busy indicator was asked for before the menu existed, so
     * onCreateOptionsMenu can show it then. It is saved in the instance state.
     */
    private boolean progressPending;

    /**
     * The content view of dialog 2, inflated once in onCreateDialog and filled in each time
     * onPrepareDialog runs.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2. It is read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched for dialog 3. It is saved so that a fetch in
     * progress can be reported after recreation, and cleared when a fetch finishes or is
     * cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Fields shown by dialog 2; each is written into the instance state and read back in onCreate
     * under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read by isNewBadUrl and carried through the instance state; marked volatile because task
     * callbacks may run on other threads.
     */
    volatile String lastBadUrl;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once, then reset to -1.
     */
    private int autoPlayTrack = -1;
    private TextView trackTitleView;
    private TextView timeView;
    /**
     * Last text passed to setTrackTitle; saved so the title can be restored after recreation.
     */
    private String statusText;
    /**
     * Flipped on every blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread, where
     * dialogs and views may be touched from task callbacks.
     */
    private final Handler handler = new Handler();
    boolean showingTrackInfo;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Receives the AudioService from its binder, then reconciles this screen's playlist with the
     * one the service holds and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            // The binder holds the service by reference, so the result may be null; the checks
            // below skip the playlist work in that case.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The connection has arrived, so the pending-bind guard is released and playTrackAt or
            // onStart may bind again later.
            bindRequested = false;
            updateNowPlaying();

            if (audioService != null)
            {
                // A paused service playing this list resumes the blink that onStop stopped, so the
                // paused state is visible after returning.
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is filled with this screen's list, without
                // starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When the service already plays the same playlist, its instance is adopted
                    // here and in the adapter, so rows show the service's current index and state.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over starting at the first track; both
                // markers are cleared so auto-play runs at most once per connection. For example,
                // AutoPlayTrack 4 plays row 4 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                }
                else if (autoPlayFirstPending)
                {
                    playTrackAt(0);
                    autoPlayFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener()
    {
        // Gives the seek listener the service only while it plays this screen's playlist;
        // otherwise null is returned, so a seek here is not applied to another list's playback.
        @Override
        AudioService getAudioService()
        {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };

    /**
     * Once bound, prepares the cache and starts a background pass that checks this playlist's
     * cache records against the files on disk and the player's state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // switchCache and mergeCache run before the sync task starts, so that the task reads
            // the cache after this screen's file has been merged in.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1608746446_e9fc91fd4d_cache.dat");
            // The task keeps an explicit activity reference and reads playlist, audioService and
            // audioCacheService from it on its worker thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1608746446_e9fc91fd4d.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Builds the share text for one item. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)", and a web uri is added after a space. An empty title uses the uri
     * alone, and a null item gives an empty body. A non-empty result passes through the
     * listening_to string; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String t = item.title;

            if ((t != null) && (t.length() > 0))
            {
                String a = item.artist;
                String b = item.album;
                String c = item.year;
                boolean hasA = false;
                boolean hasB = false;
                boolean hasC = false;

                if ((a != null) && (a.length() > 0))
                    hasA = true;

                if ((b != null) && (b.length() > 0))
                    hasB = true;

                if ((c != null) && (c.length() > 0))
                    hasC = true;

                // Only the parts present are joined with ", ". For example, album "B" and year "C"
                // with no artist give "Song (B, C)", and a year alone gives "Song (C)".
                if (hasA || hasB || hasC)
                {
                    t += " (";

                    if (hasA)
                    {
                        t += a;

                        if (hasB)
                            t += ", " + b;

                        if (hasC)
                            t += ", " + c;
                    }
                    else if (hasB)
                    {
                        t += b;

                        if (hasC)
                            t += ", " + c;
                    }
                    else if (hasC)
                    {
                        t += c;
                    }

                    t += ")";
                }

                // A shareable uri goes after the parenthesis, so "Song (A)" with uri u becomes
                // "Song (A) u".
                if (item.hasShareableUri())
                {
                    if (t.length() > 0)
                        t += " ";
                    t += item.uri;
                }

                nowPlayingText = t;
            }
            else
            {
                // With no title, the uri is used whenever it is non-empty, without the
                // hasShareableUri test applied on the titled path.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlayingText = item.uri;
            }

        }

        if (nowPlayingText.length() > 0)
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Each tick shows or hides the time view. stopBlinking stops the timer and forces the view
     * back to visible, so blinking never leaves the time hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                // Visibility is set from the current flag before it is flipped, so ticks alternate
                // visible, invisible, visible.
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets the track at row soundType as a ringtone (code 1), notification (2) or alarm (3) once
     * external storage may be written. For example, group 2 on row 5 gives requestSoundSet(2, 5),
     * which ends in setSoundFromTrack(5, TYPE_NOTIFICATION).
     */
    private void requestSoundSet(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        // Without the storage permission the work is deferred: the request code travels to
        // onRequestPermissionsResult, which reads the row back from pendingSoundType.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the confirm dialog explains first; only OK goes on to the
            // system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Declining or dismissing drops the pending request, so a later
                                // permission result cannot act on stale values.
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored request code, because this listener runs later,
                                // after the dialog is answered.
                                ActivityCompat.requestPermissions(Shoutcastradio_1608746446_e9fc91fd4d.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The permission is already held, so the code maps straight to a RingtoneManager type;
            // codes other than 1 to 3 do nothing.
            int type;

            switch (requestCode)
            {
                case 1:
                {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setSoundFromTrack(soundType, type);
                    break;
                }
                case 2:
                {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundFromTrack(soundType, type);
                    break;
                }
                case 3:
                {
                    type = RingtoneManager.TYPE_ALARM;
                    setSoundFromTrack(soundType, type);
                    break;
                }
            }

            // Cleared after direct use, so the pending pair is only ever set while a dialog or
            // permission result is outstanding.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the oldest age in
     * milliseconds the copy may have. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent load = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.action.LOAD",
                null, Shoutcastradio_1608746446_e9fc91fd4d.this, Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.class);
        load.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608746446_e9fc91fd4d_playlist.json");
        load.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Called from task callbacks. The task references are cleared at once, and the dialog swap is
     * posted to the handler.
     */
    // The steps of showing a file's tags that Shoutcastradio_1608746446_e9fc91fd4d_TrackInfoCallback and Shoutcastradio_1608746446_e9fc91fd4d_ShowTrackInfoTask call.
    void cleanupTrackInfoData()
    {
        trackInfoTask = null;
    }

    void updateTrackInfoViews()
    {
        trackInfoItem = null;
    }

    void processTrackInfoData()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called with fetched stream details; the task fields are cleared at once, and the dialog swap
     * is posted because the callback may come from the fetch task rather than the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog 3 is removed, not just dismissed, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    String msg = "";
                    String showTitle = "";

                    // The empty sentinel is compared by reference; for it, or for null, only the
                    // item title is shown and the stream section stays blank, so onPrepareDialog
                    // hides it.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String lineSep = System.getProperty("line.separator");
                        showTitle = item.title;
                        String showText = info.getSongTitle();

                        // With a song title the heading gets two line breaks and the song, so
                        // station "Jazz" playing "Blue" shows "Jazz", a blank line, then "Blue".
                        if (showText.length() > 0)
                        {
                            showTitle += lineSep;
                            showTitle += lineSep;
                            showTitle += info.getSongTitle();
                        }

                        // Five lines follow: online or offline by a non-zero status, current and
                        // unique listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        msg = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        msg += lineSep;
                        msg += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        msg += lineSep;
                        msg += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        msg += lineSep;
                        msg += getString(R.string.metadata_max_listeners, info.maxListeners);
                        msg += lineSep;
                        msg += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        showTitle = item.title;
                    }

                    trackInfoTitle = showTitle;
                    trackInfoShoutcast = msg;
                    // Streams supply no tags here, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2) because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press dismissal.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only while this screen's playlist is playing; otherwise play shows.
     * Views are looked up on first use and kept.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean wasVisible = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (wasVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (wasVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null url that differs from lastBadUrl; while lastBadUrl is null, any non-null
     * url counts as new.
     */
    private boolean isNewBadUrl(String htmlUrl)
    {
        boolean isNew = false;

        if ((htmlUrl != null) && (!htmlUrl.equals(lastBadUrl)))
            isNew = true;

        return isNew;
    }

    /**
     * Asks the user to allow system setting changes, which ringtones need from Android M on. OK
     * opens the system screen for this package with request code 50, and onActivityResult
     * continues from there.
     */
    private void requestWriteSettings(final int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The data uri names this app's package, so the settings screen
                                // opens on this app's own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    /**
     * Returning from the write-settings screen with permission granted resumes the pending request
     * through requestSoundSet, which may still ask for storage access; without the permission the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1))
                    requestSoundSet(pendingRequestCode, pendingSoundType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands the service this playlist and starts it at the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Shoutcastradio_1608746446_e9fc91fd4d.this, audioService.getClass());
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050" + ".extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608746446_e9fc91fd4d");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        Shoutcastradio_1608746446_e9fc91fd4d.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Shoutcastradio_1608746446_e9fc91fd4d.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, previous is sent to the service; otherwise
                // only the local index moves and the rows are redrawn without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Shoutcastradio_1608746446_e9fc91fd4d.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Shoutcastradio_1608746446_e9fc91fd4d.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes, taking the current one from preferences
                // first, then from the playlist, then from the service.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1608746446_e9fc91fd4d_activity_title);

        // The control bar is inflated into the stub from radio_controls; with NO_ID as the
        // inflated id, the inflated view keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        SeekBar seekBarView = (SeekBar)findViewById(R.id.seekbar);
        if (seekBarView != null)
            seekBarView.setOnSeekBarChangeListener(seekListener);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is -1 on a fresh instance, so the default station index is always chosen here.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        boolean showingRestored = false;

        // Restores the track-info state. A fetch that was still running also counts as showing, so
        // the playlist load below asks for a fresh copy.
        if (savedInstanceState != null)
        {
            showingRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingRestored;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null item means dialog 3 was fetching details when the activity was destroyed.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                showingRestored = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Auto-play is read only on a fresh start, so recreation after rotation does not restart a
        // track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Always cleared here; no path in this screen sets it true.
        autoPlayFirstPending = false;

        // When the manager is idle, an expandable list is loaded through it with a one-day age
        // limit, 1000 × 60 × 60 × 24 = 86,400,000 ms, or 0 while track info is involved. Otherwise
        // the list is built locally from resource arrays.
        if (!Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_types,
                R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_files);

            if (playlistExpandable)
            {
                needsRefreshAction = true;

                long maxAge = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo || showingRestored)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // The name, source, modes and owner match those set in expandPlaylist, so both
                // paths describe the same playlist.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Shoutcastradio_1608746446_e9fc91fd4d" + "/" + "radio_playlist_78";
                pb = pb.addTracks(this,
                    R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_files,
                    R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_titles,
                    R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_descriptions,
                    R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading, as after recreation, so no new load starts; the
            // flags are recomputed only on a fresh start, since restored values exist otherwise.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_types,
                        R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // An expansion under way shows the busy indicator, deferred through progressPending if
            // the menu does not yet exist.
            if (Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.isExpanding(this))
                showRefreshBusy();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no title color was supplied yet, so colors are taken from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 shows stored track details, 3 is the indeterminate progress shown while
     * they are fetched. Contents are filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // the fields and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3:
            {
                // Cancelling the progress stops the fetch task and removes dialog 3, so no result
                // later swaps in dialog 2.
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is forced onto the action bar when enabled, or removed. Refresh is kept only for
     * expandable playlists, and a busy state requested earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    share.setIcon(iconId);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshBusy();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkController != null)
            blinkController.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * doSuper stays true only for unhandled items and the two shuffle items, so those also reach
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean doSuper = true;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before expansion replaces the rows, so
                // refreshPlaylistView can scroll back to it.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608746446_e9fc91fd4d");
                doSuper = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doSuper = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doSuper = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doSuper = false;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doSuper = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Shoutcastradio_1608746446_e9fc91fd4d.this, audioService.getClass());
                    startService(intent);
                }
                doSuper = false;
                break;
            }
            case R.id.share:
            {
                String nowPlayingText = "";

                // Share text comes from the service's current track first, then from this
                // playlist's current item, and finally from the station name.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The service's placeholder for "no track" is not shared; a shareable uri is
                    // still added after a space.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0))
                        if (!nowPlaying.equals(getString(R.string.no_track)))
                            nowPlayingText = getString(R.string.listening_to, nowPlaying);

                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if ((nowPlayingItem != null) && nowPlayingItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += nowPlayingItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // buildNowPlayingText applies the listening_to wrapper itself, so no second
                    // wrap happens here.
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(nowPlayingItem);
                }

                // Empty text falls back to the station name, so a share always has a body.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                doSuper = false;
                break;
            }
        }

        return !doSuper || super.onOptionsItemSelected(item);
    }

    /**
     * Position is saved on every pause, so restoreListPosition finds a recent value.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 the five detail sections follow one rule: heading, divider and text show when
     * the value is non-empty and are gone otherwise. For dialog 3 the fetch of the item's details
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        // An empty or null title shows the "no title" text instead.
                        String text = getString(R.string.track_has_no_title);

                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            text = trackInfoTitle;

                        titleView.setText(text);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album and year are blanked for streams by showTrackInfo, so those
                    // sections hide for them.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (infoView != null)
                        {
                            String text = trackInfoArtist;

                            infoView.setText(text);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (infoView != null)
                        {
                            String text = trackInfoAlbum;

                            infoView.setText(text);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (infoView != null)
                        {
                            String text = trackInfoYear;

                            infoView.setText(text);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (infoView != null)
                        {
                            String text = trackInfoShoutcast;

                            infoView.setText(text);
                            infoView.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (infoView != null)
                        {
                            String text = trackInfoDescription;

                            infoView.setText(text);
                            infoView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling now would be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            // Chooses a fetcher by item kind. A new live-stream url gets a StreamInfoTask, a
            // repeated one gets empty details at once, an asset gets an AssetInfoTask and anything
            // else a RemoteTrackInfoTask.
            case 3:
            {
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // For a stream whose url equals lastBadUrl, no request is made and only the
                    // title and description are shown.
                    if (item.type.isLiveStream())
                    {
                        String uri = item.uri;
                        if (isNewBadUrl(uri))
                        {
                            trackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1608746446_e9fc91fd4d_DownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new Shoutcastradio_1608746446_e9fc91fd4d_TrackInfoCallback(this, item);

                        // Assets are read through a file descriptor from the app's assets, under
                        // the playlist folder or the default audio folder.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String filename = item.uri;
                                // A non-empty folder is prefixed, so folder "audio" and uri
                                // "a.mp3" open "audio/a.mp3"; an empty folder leaves the uri as
                                // is.
                                String dir = (playlist != null) ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if ((dir != null) && (!"".equals(dir)))
                                    filename = dir + '/' + filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    // Shows only the title and description.
                                    handler.post(new Shoutcastradio_1608746446_e9fc91fd4d_ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Any non-asset, non-stream item is fetched from its uri by a remote
                            // task, reporting to the same callback.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item there is nothing to fetch. The removal, with a toast, is posted,
                    // so it runs after this prepare call returns rather than during it.
                    if (handler != null)
                    {
                        handler.post(new Shoutcastradio_1608746446_e9fc91fd4d_ErrorToast(this));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 match requestSoundSet. A grant is read from the first result only, and
     * an empty result array, as after an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean permissionGranted = false;

        switch (requestCode)
        {
            case 1:
            {
                permissionGranted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (permissionGranted)
                    setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                permissionGranted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (permissionGranted)
                    setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                permissionGranted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                if (permissionGranted)
                    setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including those passed to the base class, so a sound
        // request never outlives one permission round.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes ads and follows the manager's stored status:
     * an expanded list is expanded again, a saved one is reloaded with the one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000L * 60L * 60L * 24L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here is read back in onCreate under the same name, so a renamed key would silently
     * lose that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while dialog 2 is showing; otherwise
        // the saved offset is left out and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The preferred player type is refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            // Binding happens once per start; the START action and player type 3 go with the bind
            // intent, and BIND_AUTO_CREATE creates the service if needed.
            if (!bindRequested)
            {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev513556.app519050" + ".audio.action.START", null,
                        Shoutcastradio_1608746446_e9fc91fd4d.this, AudioService.class);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound)
        {
            // Storing bindService's result lets onStop unbind only a bind that was accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations pair up across start and stop.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // onStop nulls seekBar, so it is looked up again here.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Called here and again from onServiceConnected, because the service may not be bound yet
        // at this point.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // An expandable list is handed to the manager for saving, unless a save is already
            // running.
            if (!Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound and its field nulled.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Unbinds both a live connection and a bind still pending, matching each bindService call
        // in onStart or playTrackAt.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Removes updates queued on the time view, so no tick runs while the screen is stopped.
        if (timeView != null)
            timeView.removeCallbacks(positionUpdater);
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();

        // Nulling the title view makes the next updateNowPlaying reload the title from the
        // service, since it sets the title only when this view is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshBusy();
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

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onItemClick(final int position)
    {
        // Negative positions, such as a row no longer bound to a position, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608746446_e9fc91fd4d");
    }

    /**
     * Each item's id is the row position and its group the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The ringtone item also needs a device with phone service.
     * With the flags as declared here, only track info and share are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if ((ringtoneEnabled) && (hasPhoneService()))
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the row position; -1 marks items that are not row actions and goes
        // to the base class.
        int position = menuItem.getItemId();

        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            // Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the fetch
            // for it.
            case 6:
            {
                // track info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }

                break;
            }
            // Groups 1 to 3 first need permission to write system settings, through
            // requestWriteSettings, and then storage access, through requestSoundSet.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundSet(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }

                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundSet(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }

                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundSet(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }

                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            String txt = buildNowPlayingText(item);
                            // An item with neither title nor uri is shared as the station name.
                            if (txt.length() == 0)
                                txt = getString(R.string.listening_to, StationNames.getName(this, stationId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;
            }
            case 11:
            {
                // download to the cache, then play
                AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(position);

                // Only downloadable files are cached; live streams are skipped.
                if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream()))
                {
                    // A fresh request code per PendingIntent keeps this one from matching an
                    // earlier one, because the system compares intents without their extras.
                    int requestCode = RequestCodes.next();
                    Intent intent = null;
                    Intent loadIntent = null;
                    PendingIntent cachedIntent = null;

                    String path = item.uri;
                    Playlist pl = playlist;
                    String title = item.title;
                    intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, Shoutcastradio_1608746446_e9fc91fd4d.this, AudioService.class);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                    if (pl != null)
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", pl.id);
                    // The play intent carries what the service needs to find this playlist again:
                    // id, manager prefix and a pending load intent for the saved JSON.
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty()))
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                    loadIntent = Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.createLoadIntent(this,
                            "Shoutcastradio_1608746446_e9fc91fd4d" + "_playlist.json");
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // The cache service fires this pending intent once the download finishes,
                    // which starts playback of the row in AudioService.
                    cachedIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (cachedIntent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(path, false, true, cachedIntent);
                        }
                        else
                        {
                            // Without a bound cache service the same download, with auto-play, is
                            // requested through a DOWNLOAD action intent instead.
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", path);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", cachedIntent);
                            startService(intent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608746446_e9fc91fd4d");
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Queues the download without auto-play, either on the bound service or through the
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
            {
                // download to the cache
                AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(position);

                if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream()))
                {
                    String path = item.uri;

                    if (audioCacheService != null)
                    {
                        audioCacheService.queueDownload(path);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", path);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }

                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
            {
                // cancel a download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }

                break;
            }
            // Groups 14 and 15 both play the row, the same as a row click.
            case 14:
            case 15:
            {
                playTrackAt(position);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608746446_e9fc91fd4d");
                break;
            }
            // Pause applies only when the service plays this playlist and the row is its current
            // track.
            case 16:
            {
                boolean isCurrent = true;

                if (audioService != null)
                {
                    if (playlist == null)
                        isCurrent = false;
                    else if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                        isCurrent = false;

                    // playlist is non-null here, because isCurrent is false whenever it is null
                    // and the && stops evaluation before the call.
                    if ((isCurrent) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Shoutcastradio_1608746446_e9fc91fd4d.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                boolean isCurrent = true;

                if (audioService != null)
                {
                    if (playlist == null)
                        isCurrent = false;
                    else if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                        isCurrent = false;

                    if ((isCurrent) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Shoutcastradio_1608746446_e9fc91fd4d.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18:
            {
                // dequeue, stopping first if it's the current track
                boolean updateList = false;

                if ((audioService != null) && (playlist != null))
                {
                    // The current track of this playlist is stopped before its cached progress is
                    // reset to 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                        updateList = true;
                    }
                    else
                    {
                        // For any other row only the cached progress is reset, which needs the
                        // bound cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updateList = true;
                        }
                    }

                    if (updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file for the row, through the bound service or a DELETE action
            // intent.
            case 19:
            {
                // delete the cached file
                AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(position);

                if (item != null)
                {
                    String path = item.uri;

                    if (audioCacheService != null)
                    {
                        audioCacheService.delete(path);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", path);
                        startService(intent);
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1608746446_e9fc91fd4d_activity_title);
    }

    /**
     * Asks the manager to expand the track resource arrays into a full playlist and save it
     * afterwards. The busy indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.action.EXPAND", null,
                Shoutcastradio_1608746446_e9fc91fd4d.this.getApplicationContext(), Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.class);
        // This builder gets no tracks; it only supplies the name, source, modes and owner the
        // manager keeps for the expanded list.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Shoutcastradio_1608746446_e9fc91fd4d" + "/" + "radio_playlist_78";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        // The manager takes the playlist through a static setter, so it must be set before
        // startService.
        Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.setLoadedPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1608746446_e9fc91fd4d_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608746446_e9fc91fd4d_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshBusy();
    }

    /**
     * The current playlist is handed over through the static setter before the SAVE action starts,
     * the same pattern expandPlaylist uses.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.action.SAVE",
                null, Shoutcastradio_1608746446_e9fc91fd4d.this, Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608746446_e9fc91fd4d_playlist.json");
        Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points the adapter at the current playlist, restores the scroll position, then runs any
     * pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (null == recyclerView)
            return;

        // The adapter is created on first use and reused afterwards, so the recycler keeps its
        // scroll state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1608746446_e9fc91fd4d));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play only starts when the service is stopped, or paused on another list, so current
        // playback is never interrupted. A paused service on this list keeps its track.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis)))
                {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is dropped whether or not it played.
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing more happens unless a first-track auto-play is pending.
                if (!autoPlayFirstPending)
                    return;

                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis)))
                {
                    playTrackAt(0);
                }
            }
            autoPlayFirstPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in this shared file, not in the activity's own
     * preferences.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev513556.app519050" + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins, then the playlist's mode, then the service's, then SEQUENTIAL. A
     * stored name must match a ShuffleMode constant, since valueOf throws for anything else.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);

        if (saved != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; -1, when no row is fully visible, becomes 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1)
                pos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    // Playback state and current track are stored with the position in the
                    // activity's own preferences.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone, so only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        boolean hasPhone = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    /**
     * Before Android M no special permission exists, so the result is always true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeLabel(int soundType)
    {
        int labelId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                labelId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                labelId = R.string.ringtone;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }

        return getString(labelId);
    }

    /**
     * Checks mounted storage, a playlist, a valid row, a non-stream item and, for ringtones, phone
     * service, with a toast for each failure. It then asks SetRingtoneService to apply the item
     * with the playlist folder and sound type.
     */
    private void setSoundFromTrack(int track, int soundType)
    {
        boolean isMounted = isStorageMounted();

        if (isMounted)
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // Notification and alarm sounds need no phone; only ringtones do.
                        boolean canSet = (hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE));

                        if (canSet)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only mounts and every other state count as
     * unavailable.
     */
    private static boolean isStorageMounted()
    {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
            mounted = true;
        return mounted;
    }

    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the local index first, then, if the service is known, hands it the playlist and starts
     * the play action at that index.
     */
    private void playTrackAt(final int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item = null;
        // The item comes from the adapter, so a position without a row ends the call without
        // playing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1608746446_e9fc91fd4d.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;
                // When the connection has dropped, the same play intent is used to bind again, and
                // onServiceConnected refreshes the display.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can keep it across recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String timeText)
    {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(timeText);
    }

    /**
     * Refreshes the time, and the seek bar when present, once a second while the service plays; it
     * reposts itself only while playing, so a pause or stop ends the loop.
     */
    private Runnable positionUpdater = new Runnable()
    {

        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar == null)
                {
                    // A position of -1 means none is known and shows as "0:00".
                    int pos = audioService.getPosition();

                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");

                    // Without a seek bar the next tick is queued on the time view, which onStop
                    // clears.
                    if (audioService.isPlaying())
                        timeView.postDelayed(positionUpdater, 1000L);
                }
                else
                {
                    // With a seek bar, the next tick is queued on the seek bar's message queue
                    // instead.
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Updates the title, time and buttons only when the service plays this playlist; tracks from
     * other lists leave the display untouched.
     */
    private void updateNowPlaying()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    // The title is copied from the service only while the cached title view is
                    // null, which holds on first use and after onStop or playTrackAt reset it.
                    if (trackTitleView == null)
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");

                    if ((audioService.isPlaying()) && (timeView != null))
                    {
                        // Removing before posting keeps at most one updater queued on the time
                        // view.
                        timeView.removeCallbacks(positionUpdater);
                        timeView.postDelayed(positionUpdater, 1000L);
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, then stores it under PLAYLIST_MODE,
     * which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioPlaylist = null;

        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * The service gets the mode through its setter, the local list directly, and REPEAT_MODE
     * stores it for the next playlist load.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * False whenever the service or the playlist is missing; otherwise Playlist.isSamePlaylist
     * decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThis = false;

        if ((audioService != null) && (playlist != null))
            playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

        return playingThis;
    }

    // Hands a freshly loaded playlist to the audio service, carrying over the current track and state.
    private void syncServicePlaylist(Playlist list)
    {
        if ((audioService != null) && (list != null))
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.prepare();

                // A service list that matches the current screen list keeps its index; otherwise
                // the index is carried over only when the service list is the same playlist as the
                // new one.
                if (!serviceList.matches(playlist))
                {
                    // A service playing some other playlist returns early here, before the new
                    // list is handed to the service.
                    if (!serviceList.isSamePlaylist(list))
                        return;

                    int showIndex = serviceList.getCurrentIndex();

                    // A stale index, -1 or one pointing at an item other than the service's
                    // current one, is recomputed from the playing item, first by item and then by
                    // uri.
                    if ((showIndex == -1) || !AudioItem.areSame(serviceList.getItem(showIndex), audioService.getCurrentItem()))
                    {
                        AudioItem itemNow = audioService.getCurrentItem();

                        if (itemNow != null)
                        {
                            showIndex = list.indexOf(itemNow);
                            if (showIndex == -1)
                                showIndex = list.indexOfUri(itemNow.uri);
                        }
                        else
                        {
                            showIndex = -1;
                        }
                    }

                    // An index still invalid, such as -1 for a track missing from the new list,
                    // leaves the list's current index unchanged.
                    if (list.isValidIndex(showIndex))
                        list.setCurrentIndex(showIndex);
                }

                // The new list takes the service's playback state, so rows draw the right playing
                // or paused mark.
                list.playbackState = audioService.getState();
            }

            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs the blink only while the null check passes; the timer flips timeView on each tick.
     */
    private void startBlinking()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Without a time view nothing is stopped here.
     */
    private void stopBlinking()
    {
        if ((blinkController != null) && (timeView != null))
        {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar, looked up if needed, and the time display back to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * When the menu is not built yet, the request is kept in progressPending and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshBusy()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not show
     * busy.
     */
    private void hideRefreshBusy()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * One toast object is reused, so a new message replaces the previous one instead of queuing
     * behind it.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The checker is static and shared by all instances.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 means no swatch was found, so the control bar keeps its color and only the text and icon
     * colors are updated.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatch = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarSwatch);
        }

        applyThemeColor(titleColor);
    }

    private void applyThemeColor(int titleColor)
    {
        // With no title color given, the toolbar theme's text color is used; if the theme is
        // missing, primaryColor keeps its previous value.
        if (titleColor == -1)
        {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (styleId != 0)
            {
               titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
               primaryColor = titleColor;
            }
        }
        else
        {
            primaryColor = titleColor;
        }

        // The secondary color starts equal to the primary one and is replaced by the theme's
        // accent when a toolbar theme exists.
        secondaryColor = primaryColor;

        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (styleId != 0)
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);

        // Play, pause, stop, the title and the time are tinted with the primary color.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(primaryColor);

        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playback broadcasts from AudioService, but only while it plays this screen's
     * playlist, so another list's playback never changes this display.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows pause at once, takes the title from the service and resets
                    // the position before audio begins.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    }
                    // Stop resets the position and clears the title, unless it already shows the
                    // no-track text.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    }
                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // A pause shows the play button and starts the blink of the time display.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                }

                // Rows are redrawn after every state change, so the current-row indicator follows
                // the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing; without a seek bar only the time
                // text moves.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track string. While stopped, any other title is
                // blanked instead of shown, unless the status already shows no-track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a missing message leaves it as
                // is.
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");

                if (status != null)
                    setTrackTitle(status);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the manager's outcomes: a loaded or expanded list replaces this screen's playlist,
     * a failed load triggers expansion, and an expansion error ends the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one. An empty service also counts as playing this list.
                boolean playingThis = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored repeat and shuffle modes override those saved with the list; a
                // missing repeat entry means OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.getLoadedPlaylist();

                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the view refresh, so refreshPlaylistView sees
                    // the service's current state when it decides on auto-play.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded list is written back at once, renewing the saved copy used
                    // by the age check in loadPlaylist.
                    savePlaylist();

                    // When the service was on the old list or had none, it is given the new
                    // instance outright, even when the sync above returned early.
                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service on this list resumes the blink after a reload.
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy exists, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, without the save, since expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean playingThis = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Shoutcastradio_1608746446_e9fc91fd4d_PlaylistManager.getLoadedPlaylist();

                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The busy indicator ends whether or not a list arrived.
                hideRefreshBusy();
            }
            else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608746446_e9fc91fd4d.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on; other statuses leave the display unchanged.
                String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshBusy();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a worker thread and aligns the cache records of this playlist's items with the files
     * on disk and with the player's state. onPostExecute redraws rows when anything changed,
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Shoutcastradio_1608746446_e9fc91fd4d activity;

        @Override
        protected final Object doInBackground(Object[] dontCare)
        {
            // Becomes true on any record change, so onPostExecute knows a redraw is needed.
            Boolean wasChanged = false;
            final Playlist list = activity.playlist;
            final AudioService player = activity.audioService;
            final AudioCacheService cache = activity.audioCacheService;

            if ((list != null) && (cache != null))
            {
                // allowResume lets QUEUED downloads restart only while a network is connected.
                boolean allowCache = NetworkState.isWifi();
                boolean allowResume = NetworkState.isConnected();

                AudioItem playing = null;
                boolean playingList = false;
                int tracks = list.size();

                if (player != null)
                {
                    playingList = list.isSamePlaylist(player.getPlaylist());
                    // same is only used together with playingList, so when another list plays, no
                    // row is treated as current.
                    playing = (playingList) ? player.getCurrentItem() : AudioItem.empty();

                    for (int i = 0; i < tracks; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = list.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean same = item.matches(playing);
                            boolean ok;

                            if (cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getCacheItem(uri);

                                // A record marked cached stays cached only while its non-empty
                                // filename names a file that exists. Otherwise the cached flag is
                                // cleared.
                                if (cacheItem.cached)
                                {
                                    ok = (cache != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(cache.getCachePath(cacheItem.fileName))).exists();

                                    if (!ok)
                                    {
                                        cache.setCached(uri, false);
                                        wasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes cached if its file exists;
                                    // otherwise the record resets to NONE.
                                    ok = (cache != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(cache.getCachePath(cacheItem.fileName))).exists();

                                    if (ok)
                                        cache.setCached(uri, true);
                                    else
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    wasChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued download is queued again only for downloadable,
                                // non-stream items, and only while connected.
                                if (allowResume && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                        cache.queueDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // playing one is turned into STOPPED.
                                    if (!(playingList && same))
                                    {
                                        cache.setState(uri, CacheItem.CacheState.STOPPED);
                                        wasChanged = true;
                                    }
                                }
                            }

                            // The playing item gets STREAMING or PLAYING while the player plays,
                            // or PAUSED while paused; a stopped player leaves it as it is.
                            if (playingList && same)
                            {
                                CacheItem.CacheState state;

                                if (player.isPlaying())
                                {
                                    state = (player.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cache.setState(uri, state);
                                    wasChanged = true;
                                }
                                else if (player.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                    cache.setState(uri, state);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the file checks run and playback marks stay
                    // untouched.
                    for (int i = 0; i < tracks; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = list.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                boolean ok;

                                if (cacheItem.cached)
                                {
                                    ok = (cache != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(cache.getCachePath(cacheItem.fileName))).exists();

                                    if (!ok)
                                    {
                                        cache.setCached(uri, false);
                                        wasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    ok = (cache != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(cache.getCachePath(cacheItem.fileName))).exists();

                                    if (ok)
                                        cache.setCached(uri, true);
                                    else
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return wasChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean wasChanged = (Boolean)result;

            // Rows are redrawn only after a completed pass that changed a record.
            if ((!isCancelled()) && wasChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
