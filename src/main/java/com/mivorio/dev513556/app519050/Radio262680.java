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
import java.util.concurrent.TimeUnit;

/**
 * Implements the click, row-click and row context-menu listener interfaces itself, so the control
 * buttons, the playlist adapter and the context menu all call back into this one object.
 */
public class Radio262680 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sharedFlag = true;
    /**
     * The trackInfo strings hold the text of the track info dialog (id 2). showTrackInfo sets
     * them, onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * Item whose info is being looked up. While it is non-null, preparing dialog 3 starts a lookup
     * for it. It is cleared when the lookup result is shown, when the progress dialog is
     * cancelled, and in onDestroy, and it is saved under "GettingTrackInfo".
     */
    AudioItem pendingTrack;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * The running lookup task is kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream uri equal to this value is not queried again; isNewBadHtml compares against
     * it. It is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's description. It is read from the live view when
     * state is saved and applied again through a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    // whether the playlist is built by expanding the track resources
    private boolean playlistExpandable;

    /**
     * When true and no explicit track was requested, refreshTrackList or the service connection
     * plays track 0. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when the activity hands over a non-configuration instance and cleared in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Both are created in onCreate. The layout manager is also the source and target of the saved
     * list scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // the Refresh action item shows the progress indicator
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the options menu exists. onCreateOptionsMenu
     * starts the animation once the refresh item is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK button and cancel clear
     * it, and it is saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate picks the default station index. The index names the station in the
     * share fallback text.
     */
    int themeIndex = -1;
    /**
     * The playlist shown in the list. onServiceConnected replaces it with the service's copy when
     * both are the same playlist, and the playlist manager receiver replaces it with each loaded
     * or expanded result.
     */
    private Playlist playlist;

    private TrackInfoHolder helper;
    private int pendingRingtoneType = -1;  // permission request code waiting for a result
    private int pendingTrackIndex = -1;    // track waiting for the permission result

    // ui elements
    private SeekBar seekBar;
    /**
     * View references are looked up lazily and cached. onStop and playTrack reset trackTitleView,
     * and onStop resets seekBar, so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Replaced from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // there can be only one toast at a time, and we should reuse it
    private Toast toast = null;

    // color of the playback controls
    private int primaryColor = -536870913;

    /**
     * applyToolbarTheme sets this to the primary color, or to an accent color derived from the
     * toolbar theme when one exists.
     */
    private int secondaryColor = -536870913;

    // a service is started for audio playback
    private AudioService audioService;
    /**
     * Set by onServiceConnected. Together with bindingInProgress it stops onStart and playTrack
     * from binding a second time.
     */
    private boolean serviceBound = false;

    // audio cache service is used for streaming and download management
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so onStop unbinds only a bind that was actually accepted.
     */
    private boolean cacheBound;

    // bindingInProgress is used to prevent binding twice
    private boolean bindingInProgress = false;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and the Stopped
     * handling compares it with the no_track message to decide whether to blank the title.
     */
    private String statusText;

    // a broadcast receiver gets info about playback state and track changes
    private AudioServiceReceiver audioServiceReceiver;
    // broadcast receivers for ringtones and playlists
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop, so each start registers a fresh receiver exactly once.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These gate the ringtone, notification and alarm context items. Both onCreateContextMenu and
     * onContextItemSelected check them, so while a flag is false its item is neither shown nor
     * acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // whether the share action is offered
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;  // whether the share action shows in the main menu

    /**
     * Flipped on every blink tick, so the time text alternates between invisible and visible.
     */
    private boolean blinkToggle = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so posted
     * dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated when dialog 2 is created, then read by onPrepareDialog to fill its fields and by
     * onSaveInstanceState to read its scroll position.
     */
    private View trackInfoView;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the playback controls.
     */
    private int toolbarColor;
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;  // if non-negative, this is a track to auto-play

    // build the "listening to" text for an item
    private String buildNowPlayingText(AudioItem item) {

        // Builds the share text. A non-empty tag title becomes "title (artist, album, year)" with
        // empty tags left out, for example "Song (A, 1999)". An empty title falls back to the bare
        // uri. A null item, or one with no text, yields an empty string.
        String result = "";

        if (item != null) {
            // this is the tag title - we use this if non-empty
            String title = item.title;
            // An empty tag title falls back to the uri. With no uri either, the result stays empty
            // and the method returns "" instead of listening_to text.
            if (title == null || title.length() == 0) {
                // this is the uri - use it if tag title is empty
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                // these are the individual tags
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // these tell which fields are usable
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part appears only when at least one tag is present, joined by
                // ", " in artist, album, year order. For example, title "Song" with no artist,
                // album "B" and year "2001" gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    title = metadata + ")";
                }

                // A shareable uri is appended after a space, e.g. "Song (B, 2001) " followed by
                // the uri. Otherwise only the title text is used.
                if (item.hasShareableUri()) {
                    // this is the uri - add when playable
                    if (title.length() > 0) {
                        result = title + " " + item.uri;
                    } else {
                        result = title + item.uri;
                    }
                } else {
                    result = title;
                }
            }
        }

        // An empty string rather than an empty listening_to sentence lets callers detect "nothing
        // to say" and substitute the station name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    // check the storage permission before setting a ringtone, notification or alarm sound
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // The request is stored first because a permission answer arrives later in
        // onRequestPermissionsResult or onActivityResult, and those read pendingTrackIndex to know
        // which track to use.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs external storage write access, which is checked before any
        // work starts.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK requests the permission using the stored type (1, 2 or 3) as the request
                // code, so onRequestPermissionsResult can tell which sound was wanted. Cancel or
                // any other button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio262680.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the explanation without a button also drops the pending request, so a
                // stale track index is never used later.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // permission has been granted, so continue
            switch (ringtoneType) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm; these are the same
                // numbers used as context menu group ids and permission request codes. Any other
                // value does nothing, and the pending fields are still cleared.
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared once the work is handed off, so a later permission result cannot repeat it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // ask the user to allow writing system settings, then retry in onActivityResult
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Stored for onActivityResult, which retries the request after the system settings screen
        // returns with request code 50.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user allows this package to modify
                        // system settings; its result comes back to onActivityResult as request
                        // 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Backing out of the dialog abandons the request, so onActivityResult has nothing to
        // retry.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    // load the saved playlist, if it is not older than maxAgeInMillis
    private void loadPlaylistFromCache(long maxAgeInMillis) {

        // Asks the playlist manager service to load the saved JSON playlist. The answer comes back
        // to PlaylistManagerReceiver as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a
        // fresh expansion.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.action.LOAD", null, this,
                Radio262680_PlaylistManager.class);

        // specify a filename for storage
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262680_playlist.json");

        // The age limit in milliseconds; onCreate and onRestart pass one day, which is 86,400,000
        // ms.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);

        // start the playlist loader
        startService(intent);
    }

    /**
     * Drops the reference to the lookup task without cancelling it.
     */
    void prepareTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Resets the description scroll, so the next prepared info dialog starts at the top.
     */
    void refreshTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the pending lookup item, so preparing dialog 3 again just removes it instead of
     * starting a new lookup.
     */
    void dismissTrackInfoProgress() {
        pendingTrack = null;
    }

    /**
     * Entry point for a finished lookup: it turns the item and optional stream server data into
     * dialog text and shows dialog 2. A null or empty StreamInfo yields only the title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing both first means a later onPrepareDialog for dialog 3 will not start another
        // lookup, and the cancel listener sees no task to cancel.
        pendingTrack = null;
        trackInfoTask = null;

        // All dialog work is posted to the handler, so it runs on the UI thread whichever thread
        // calls this method.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removing the progress dialog, rather than dismissing it, makes the next
                    // showDialog(3) create and prepare a fresh one.
                    removeDialog(3);

                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String nowPlaying = info.getSongTitle();
                        // When the server reports a current song, it follows the item title after
                        // a blank line; otherwise the title stands alone.
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines from the server data: online or offline status (any
                        // non-zero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // call this to configure shuffle mode consistently across screens
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // local playlist

        if (playlist != null) {
            // The mode goes to three places: the local playlist, the service's playlist, and the
            // PLAYLIST_MODE preference. getPlaylistShuffleMode reads the preference first, so the
            // stored value wins on later reads.
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        // audio service playlist
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // local storage
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read.
                editor.commit();
            }
        }
        // Menu items pass null text, which changes the mode without a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // call this to configure repeat mode consistently across screens
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // audio service playlist
        if (audioService != null) {
            // The service is changed through its own setter, while the local playlist field is set
            // directly.
            audioService.setRepeatMode(repeatMode);
        }
        // local playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // local storage
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // REPEAT_MODE is read back by PlaylistManagerReceiver whenever a playlist is
                // loaded or expanded, because the mode is not stored with the playlist.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code;
     * dismissing without a button goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder adbuilder = new android.support.v7.app.AlertDialog.Builder(this);
        adbuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // reuse a single toast for messages
    private void showToast(String text) {
        // A single Toast is created once and reused, so quick repeated messages replace the text
        // instead of queueing separate toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    @Override
    public void onClick(final View view) {

        // A null view is ignored; otherwise the dispatch is done by view id.
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // Play hands the local playlist to the service and starts its play action at the
        // playlist's current index (0 without a playlist), with player type 3.
        if (viewId == R.id.play) {
            // play button was pressed - start playing the playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // the play intent should tell which track number to play
                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                // analytics for play event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262680");
            }

        } else if (viewId == R.id.pause) {
            // pause button was pressed - pause playback
            if (audioService != null) {
                // Pause and stop only send the service action. The buttons and time update later
                // when the STATE_CHANGED broadcast arrives.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (viewId == R.id.stop) {
            // stop button was pressed - stop playback
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {
            // previous button was pressed - skip to previous track
            if (isPlayingCurrentPlaylist()) {
                // Skipping goes through the service only while it plays this playlist. Otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // With neither a playing playlist nor a local one, the user just gets an error
                // toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            // next button was pressed - skip to next track
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles the shuffle mode based on the stored or derived current mode and announces
            // the new state.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode counts
            // as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated in full, then the share and refresh items are kept or removed
        // according to the flags.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // use the main menu to allow sharing... if enabled
        if (shareMenuVisible) {
            // When sharing is enabled in the main menu, the share item is always shown in the
            // action bar with the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // the refresh item is only kept when the playlist can be refreshed
        if (needRefreshAction) {
            // remember the refresh menu item

            refreshMenuItem = menu.findItem(R.id.refresh);

            // The refresh animation may have been requested before this item existed, for example
            // by expandPlaylist during onCreate. It is started now that the item is available.
            if (startProgressOnReady) {
                startRefreshAnimation();
            }

        } else {
            // With no refresh action, the field is cleared along with the item, so start and stop
            // calls have nothing to animate.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 is only built here. Its content is filled each time it is shown, in
            // onPrepareDialog, from the trackInfo fields.
            case 2: {
                // track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears the flag, so state saved later does
                                // not reopen it after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();

            }
            break;
            // Dialog 3 only shows progress. The lookup itself starts in onPrepareDialog, so a
            // restored dialog resumes its lookup too.
            case 3: {
                // track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a lookup runs: it cancels the task, clears
                        // the pending item so no new lookup starts, and removes the dialog so the
                        // next one is created fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                // Any other dialog id is left to the base activity.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        int id = item.getItemId();

        if (id == R.id.goto_current_track) {

            // This screen always answers "go to current track" with the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (id == R.id.refresh) {
            // save the current scroll index state and expand the playlist
            saveListPosition();
            // The list position is saved before the playlist is rebuilt, so refreshTrackList can
            // restore it when the expanded playlist arrives.
            expandPlaylist();
            // analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio262680");
            handled = true;

        } else if (id == R.id.repeat_mode_off) {
            // The repeat items act only when a playlist exists; otherwise they stay unhandled and
            // fall through to the superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items change the mode but leave handled false, so the superclass also
            // receives the item.
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);

        } else if (id == R.id.shuffle_mode_on) {
            mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);

        } else if (id == R.id.stop) {
            // stop playback
            if (audioService != null) {
                // Stop from the menu only sends the service's stop action; the UI follows from the
                // state broadcast.
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.share) {

            // share the current track, if available
            String shareText = "";
            // With a current track in the service, the share text is its title (skipping the
            // no_track placeholder), followed by a shareable uri when there is one.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0) {
                    String noTrackMessage = getString(R.string.no_track);
                    if (!trackTitle.equals(noTrackMessage)) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                // share the last saved track, if available
                if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
            }

            // If nothing yields text, the share names the station chosen by themeIndex.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
            }

            // The text goes out as a plain-text send intent, so the system lets the user pick a
            // target app.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        }
        // Anything this screen did not handle goes to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request codes 1 to 3 are the sound types that setRingtoneWithPermission passed in. A
        // cancelled request arrives with empty grant arrays, which fails the length check and does
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Uses the track index stored before the request, because the callback carries
                    // only the request code.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default:
                // Other request codes are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, so it cannot be
        // replayed later.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each section (heading, divider line and text) is shown only when its text
        // is non-empty and hidden with GONE otherwise, so empty sections take no space.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // set the track title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // set the artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // show the artist fields
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide the artist fields
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set the album title
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // show the album fields
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide the album fields
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set the year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // show the year fields
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide the year fields
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set the shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // show the shoutcast fields
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide the shoutcast fields
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set the description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the only section with a saved scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // show the description fields
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // try to find the scroll view and set the scroll y position
                        ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scroller = scrollView;
                            // The scroll is posted so it runs after the new text has been laid
                            // out; the restored offset then lands within the text's real height.
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // hide the description fields
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A progress dialog with no pending item has nothing to look up, for example after a
            // cancelled lookup. It is removed through a post so the removal happens after
            // showDialog finishes.
            if (pendingTrack == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

            } else {
                final AudioItem item = pendingTrack;

                // Live streams query the stream server for listener data. Files read their tags
                // from either the bundled asset or the remote file.
                if (item.type.isLiveStream()) {

                    // query the stream server only if this uri hasn't failed before
                    if (isNewBadHtml(item.uri)) {

                        // The pending item stays set until the listener's result reaches
                        // showTrackInfo, which clears it.
                        pendingTrack = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio262680DownloadListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // this uri already failed, so don't query it again
                        showTrackInfo(item, StreamInfo.empty());
                    }

                } else {
                    // A single callback serves both the asset and the remote tag reader.
                    pendingTrack = item;
                    TrackInfoCallback infoHandler = new Radio262680TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // read the info from the bundled asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            AssetFileDescriptor afd;
                            String path = item.uri;
                            // The asset path is the uri under the playlist folder, or under the
                            // default folder without a playlist. For example, folder "audio" and
                            // uri "a.mp3" give "audio/a.mp3"; an empty folder leaves the uri as it
                            // is.
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch block below.
                            afd = getAssets().openFd(path);
                            assetInfoTask.execute(afd);

                        } catch (IOException e) {
                            // On failure, the lookup state is cleared and the info dialog opens
                            // with only the title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        // read the info from the remote file
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(infoHandler);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }

                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. The manager's status decides:
        // EXPANDED starts a new expansion, SAVED reloads the cached file if it is under a day old,
        // and any other status leaves the playlist alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio262680_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // a refresh is needed
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load the saved playlist
                loadPlaylistFromCache(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved whenever the activity leaves the foreground, and the retain
        // flag is cleared.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being handed to the next activity instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup that is still pending is saved, so the recreated activity can resume it through
        // dialog 3.
        if (pendingTrack != null) {
            // we're getting track info
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // lastBadHtml prevents repeated requests to a failing stream server
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view now, because the dialog's views are gone
        // once the activity is torn down.
        if (showingTrackInfo && trackInfoView != null) {
            // get the description scroll location before the dialog vanishes
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags are saved so a recreated activity keeps the refresh item and a running
        // refresh animation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void expandPlaylist() {
        // this is the intent for playlist expansion
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio262680_PlaylistManager.class);

        // The builder gets no tracks here. The manager fills them from the resource arrays named
        // in the intent, using the stored shuffle mode and repeat OFF; the empty playlist reaches
        // the manager through the static setLastPlaylist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio262680/radio_playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();

        // the playlist is expanded in the service
        Radio262680_PlaylistManager.setLastPlaylist(playlist);

        // The four resource ids give the manager the track files, titles, descriptions and types
        // to expand.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262680_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262680_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262680_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262680_track_types);

        // specify a filename for storage
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262680_playlist.json");

        // indicate to save the playlist afterwards
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the playlist loader
        startService(intent);

        // start animating the refresh action
        startRefreshAnimation();
    }

    @Override
    public void onStart() {
        // The player type is read again on every start, so changes made elsewhere take effect.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service, if not already bound
        if (!serviceBound && !bindingInProgress) {
            // bindingInProgress is set before bindService, so another onStart or playTrack before
            // onServiceConnected does not bind a second time.
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound separately; cacheBound records whether the bind was
            // accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // configure the filter we're using to receive broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters and
            // nulls all three, so every start pairs with exactly one stop.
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
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // configure the playlist receiver
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if (seekBar == null) {
            // The seek bar reference was cleared in onStop, so it is looked up again here.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // This does nothing until audioService is set and playing this playlist;
        // onServiceConnected calls it again once the service is connected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio262680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding the cache service also drops the reference, so cache actions fall back to
        // startService intents while the activity is stopped.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // A completed or pending bind is unbound. bindingInProgress is reset so the next onStart
        // binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // Clearing the title view also makes the next updatePlaybackUi set the title again,
        // because that method sets the title only when this reference is null.
        trackTitleView = null;

        seekBar = null;

        // Blinking stops and the time is left visible, so it is not frozen in the hidden phase.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Any refresh animation stops; startProgressOnReady is cleared with it.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // A running lookup is cancelled before destruction, and the pending item is dropped, so no
        // result targets the finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the controls keep their background, but the text color is still
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout rl = (LinearLayout) findViewById(R.id.music_controls);
            if (rl != null) {
                rl.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);

    }

    @Override
    public void onItemClick(int trackNumber) {

        // Negative numbers mean no row was chosen.
        if (trackNumber < 0) {
            // no item selected
            return;
        }

        playTrack(trackNumber);

        // analytics for play event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio262680");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262680_activity_title);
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
        // The parent classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setTrackTitle(String trackTitle) {
        // The text is remembered even when the view is missing, so it can be saved and shown
        // later.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager sound types have names. Any other value throws
        // IllegalArgumentException, so callers must pass one of the three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // The storage state must equal MEDIA_MOUNTED, which means readable and writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // start and stop are for the refresh animation

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress indicator. If the menu has
        // not been built yet, the request is recorded in startProgressOnReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag as well stops a later onCreateOptionsMenu from restarting an animation
        // that has already ended.
        startProgressOnReady = false;
    }

    // update the ui after connecting to service
    private void updatePlaybackUi() {

        // The playback UI changes only while the service plays this playlist. The title is set
        // only when the title view reference is null, that is, after onStop or playTrack cleared
        // it.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                // A position of -1 means unknown and shows "0:00".
                String currentTime = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(currentTime);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing earlier posts before the new one keeps a single progress loop
                    // running, instead of several loops each ticking every second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setTimeText("0:00");
            }
            // The play/pause buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String currentTime) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named private file, separate from the per-activity
        // getPreferences file that holds the list position.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {

        Playlist.ShuffleMode mode = null;
        // The stored name wins when present. Enum.valueOf throws IllegalArgumentException for a
        // name that matches no mode.
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

        // With nothing stored, the mode comes from the local playlist, then from the service, and
        // finally defaults to SEQUENTIAL.
        if (mode == null) {
            // get shuffle by current playlist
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // With no saved position, the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no fully visible row, as with an empty list; it is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, so without this check -1 would be stored and passed to
            // scrollToPosition later.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current track are stored with the position when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only hand the adapter the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio262680));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Without a playlist or service, the auto-play fields are left set, so onServiceConnected
        // can act on them later.
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist; it is then cleared so it runs once. For example, AutoPlayTrack 2 with a
            // stopped service plays track 2.
            if (autoPlayTrack >= 0) {
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    // only if the service isn't already playing this playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    // only if the service isn't already playing this playlist
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {

            // False whenever either side is missing, so callers can treat false as "the service is
            // not playing this list".
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android M there is no runtime write-settings grant, so writing is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhoneService() {

        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone. PHONE_TYPE_NONE, as on a device
        // without telephony, counts as no phone.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 comes from the write-settings screen. If the grant is now present, the stored
        // request is retried, and that retry next checks the storage permission.
        switch (requestCode) {
            case 50:
                // result of the request to write settings
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // user didn't grant permission to write settings
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The superclass sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // set ringtone requires permission
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {

        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone for ringtones. Each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {

                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone makes sense only on a device with a phone, so a ringtone request
                    // without one is rejected.
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // the service creates the file and sets it as ringtone
                    Intent encodeIntent = new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type. Its RINGTONE_SET and ERROR broadcasts go to
                    // SetRingtoneReceiver.
                    encodeIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                    encodeIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    encodeIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(encodeIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int trackMenuId) {

        // The menu is built only for a valid track index. Each item uses its action code as the
        // group id and the track index as the item id, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(trackMenuId)) {
        AudioItem item = playlist.getItem(trackMenuId);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; otherwise the header falls back to
            // a generic title.
            contextMenu.add(6, trackMenuId, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item needs both its flag and a phone, the same conditions
        // setRingtoneOrSound checks again later.
        if (ringtoneAllowed && hasPhoneService()) {
            contextMenu.add(1, trackMenuId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            contextMenu.add(2, trackMenuId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            contextMenu.add(3, trackMenuId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            contextMenu.add(4, trackMenuId, 0, R.string.audio_context_menu_share);
        }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent intent;
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Setting a sound needs two grants in turn: write settings first, through the settings
            // screen, and then the storage permission. Both paths store the pending type and
            // track.
            case 1:
                // "Set Ringtone"
                if (!ringtoneAllowed) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, itemId);
                } else
                    setRingtoneWithPermission(1, itemId);
                break;

            case 2:
                // "Set Notification Sound"
                if (!notificationAllowed) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, itemId);
                } else
                    setRingtoneWithPermission(2, itemId);
                break;
            case 3:
                // "Set Alarm Sound"
                if (!alarmAllowed) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, itemId);
                } else
                    setRingtoneWithPermission(3, itemId);
                break;
            // When sharing is allowed, control falls from the check into the block below; a
            // disallowed share just breaks.
            case 4:
                // Share Item
                if (!shareAllowed) {
                    break;
                }
            {
                String shareText = "";
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        // Same text as the main-menu share for a saved track, with the
                        // station-name fallback when the item yields nothing.
                        shareText = buildNowPlayingText(item);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(intent);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Track info only records the item and shows dialog 3; preparing that dialog starts
            // the lookup.
            case 6:
                // "Track Info"

                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingTrack = item;
                        showDialog(3);
                    }
                }
                break;

            // Download-then-play: a play intent for this track, player type 3, playlist id,
            // manager prefix and a playlist reload intent is wrapped in a PendingIntent. The cache
            // service receives it to send once the download finishes.
            case 11:
                // "Download" and play when ready
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two separate RequestCodes.next() values keep the reply and reload
                        // PendingIntents from replacing each other.
                        int replyCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        AudioItem audioItem = item;
                        String title = audioItem.title;

                        Intent playIntent =
                                new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio262680_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        }

                        // the playlist is loaded again when playback starts
                        Intent playlistLoadIntent = Radio262680_PlaylistManager.createLoadIntent(this, "Radio262680_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        // sent by the cache service once the download is complete
                        PendingIntent replyIntent = PendingIntent.getService(this, replyCode, playIntent, 0);
                        // A null PendingIntent means playback could not be set up; an error toast
                        // is shown and nothing is downloaded.
                        if (replyIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY and the reply intent starts it.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, replyIntent);

                        } else {
                            Intent cacheIntent =
                                    new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", replyIntent);
                            startService(cacheIntent);
                        }


                        // analytics for play event
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio262680");
                    }
                }
                break;

            // Cache only queues the download: through the bound service, or with a DOWNLOAD intent
            // without autoplay.
            case 12:
                // "Cache"
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // add the item to the download list
                        if (audioCacheService == null) {
                            Intent cacheIntent =
                                    new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;

            // Stopping a download needs the bound cache service; without it the item is ignored.
            case 13:
                // "Stop Download"
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both play codes start the track through playTrack and log a play event.
            case 14:
            case 15:
                // "Play"
                playTrack(itemId);
                // analytics for play event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio262680");
                break;

            // Pause and stop act only on the service's current track of this same playlist.
            // Autoplay is switched off first so the service does not move on by itself.
            case 16:
                // "Pause"
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                break;

            case 17:
                // "Stop"
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Reset stops playback when the item is the current track and sets its cached progress
            // to 0. The rows are redrawn only if something changed.
            case 18:
                // "Reset"
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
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

            // Delete removes the cached copy through the bound service, or with a DELETE intent
            // when the service is not bound.
            case 19:
                // "Delete"
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        Intent deleteIntent;
                        if (audioCacheService == null) {
                            deleteIntent =
                                    new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // its checks stopped it from doing anything.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    // hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service holds a copy of the same playlist other than the activity's old
                // one, its current track is carried into the new playlist. A service playing a
                // different playlist is left untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, the item is
                    // looked up in the new playlist, by item first and then by uri. For example, a
                    // track at index 3 that moved to index 5 becomes current index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // find the currently playing item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the rows draw the right
                // play state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always receives the new playlist when one exists, even when it had none
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cacheFileExists(String path) {
        // True only when the cache service is bound, the name is non-empty and the file at its
        // cache path exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private boolean isNewBadHtml(String uri) {

        // A null uri is never new, and a uri equal to the last failing one is not new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // brings the cache states of the playlist items in line with the cache and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs. Its fields are read from the background thread.
         */
        Radio262680 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Everything happens only when a playlist and a bound cache service both exist;
            // otherwise the task just reports no change.
            Playlist playlist = activity.playlist;
            boolean refreshOnComplete = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches nothing, so
                    // no row counts as current.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    refreshOnComplete = false;
                    // The loop checks for cancellation on every item, so onStop can end it part
                    // way.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A pinned entry must have its file on disk, or it is unpinned. A
                            // downloaded, unpinned entry is pinned when its file exists, or reset
                            // to NONE when it does not.
                            if (cacheItem.cached) {
                                // a pinned item needs its file
                                if (!activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, false);
                                    refreshOnComplete = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // a downloaded item should be pinned, if its file exists
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                refreshOnComplete = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads resume only when the network is up, and only for
                            // downloadable items that are not live streams.
                            if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                // don't download live streams
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentPlaylist || !isCurrent)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                refreshOnComplete = true;
                            }
                        }

                        // set the current track's state from the player state
                        if (isPlayingCurrentPlaylist && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.audioCacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            service.setState(uri, state);
                            refreshOnComplete = true;
                        }
                    }
                } else {
                    // Without the audio service, only the pinning rules run, with no player state
                    // to copy.
                    int count = activity.playlist.size();
                    refreshOnComplete = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshOnComplete = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return refreshOnComplete;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean. Rows are redrawn on the UI thread only if
            // something changed and the task was not cancelled.
            Boolean refreshOnComplete = (Boolean) result;
            if (!isCancelled() && refreshOnComplete && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }



    // seek position update loop.  reposts itself while playing
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns the service only while it plays this playlist; otherwise null.
        @Override
        AudioService getAudioService() {
            return isPlayingCurrentPlaylist() ? audioService : null;
        }
    };
    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms for as long as the
     * service is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Without a seek bar, only the time text is updated, and the loop is reposted through
            // the time view instead.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String currentTime = TimeFormatter.format(position);
                        setTimeText(currentTime);
                    } else {
                        seekBar.setProgress(position);

                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // repost the loop
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown
                    if (position != -1) {
                        String currentTime = TimeFormatter.format(position);
                        setTimeText(currentTime);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // repost the loop
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {

        // Pause shows only while playing this playlist; the two buttons are always opposite, so
        // exactly one is visible.
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // handle connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // at this point we know whether the player is playing the current playlist
            updatePlaybackUi();
            // A paused player at connect time starts the time blink, as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }


            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the local playlist without
                // autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // if the service has no playlist, use the local one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // use the service's copy of a matching playlist
                    boolean isMatch = playlist.isSamePlaylist(servicePlaylist);
                    // For the same playlist, the activity adopts the service's object, so both
                    // share one current index and state, and the adapter shows that object.
                    if (isMatch) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An auto-play request deferred from onCreate runs now that the service exists,
                // and both auto-play fields are cleared.
                if (autoPlayTrack >= 0) {
                    // we were asked to play a track, which has now been set up
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;

                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept until onStop or onDestroy.
            serviceBound = false;
        }
    };

    // handle connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // specify the index files to use
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio262680_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // On disconnect the bound flag is cleared along with the helper reference.
            helper = null;
        }
    };

    // color the playback controls
    private void applyToolbarTheme(int textColor) {

        // -1 means take the color from the toolbar theme. If the theme has no toolbar theme
        // attribute, primaryColor keeps its previous value.
        if (textColor == -1) {
            // take the primary color from the toolbar theme
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            primaryColor = textColor;
        }

        // control secondary color defaults to same as primary
        secondaryColor = primaryColor;

        // though, if there is a toolbar theme, we can derive a secondary color
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        // color the play/pause buttons
        ImageView imageView;
        // Play, pause and stop icons are tinted with SRC_IN, and the title and time text take the
        // same primary color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // color the track title and time
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // blinks the current time while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkToggle starts false, so the first tick hides the time and the next one shows it
            // again.
            if (currentTimeView != null) {
                int visibility = blinkToggle ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkToggle = !blinkToggle;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio262680_activity_title);

        // inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control layout is swapped into the stub. A stub that fails to inflate is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // initialize controls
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
        // The list uses a fixed-size RecyclerView with a vertical linear layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        // This local copy also turns true when a lookup was pending, which changes the cache age
        // chosen below, while the field keeps the saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // avoid querying the stream server again for a uri that failed
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item lets dialog 3, if it is reshown, resume the lookup.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                showingTrackInfo = true;
            }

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

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // a track to play immediately may be passed in the intent
        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is idle, the activity decides here how to get the playlist;
        // while it is busy, the result arrives through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Radio262680_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio262680_track_types, R.array.Radio262680_track_files);


            if (playlistExpandable) {
                // a refresh action will be available
                needRefreshAction = true;

                // load the saved playlist if it's less than a day old,
                // or any saved playlist while track info is shown
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ?
                        TimeUnit.DAYS.toMillis(1) : 0;
                // One day is 86,400,000 ms. When the info dialog or a lookup is being restored, 0
                // is passed instead.
                loadPlaylistFromCache(maxAge);

            } else {
                // build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown right away.
                builder.name = "Radio262680/radio_playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this, R.array.Radio262680_track_files, R.array.Radio262680_track_titles,
                                R.array.Radio262680_track_descriptions, R.array.Radio262680_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }

        } else {

            // Only on first creation are the expandable and refresh flags computed here; a
            // recreated activity keeps the values restored above.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio262680_track_types, R.array.Radio262680_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding now, the refresh animation starts, deferred until the
            // menu exists if needed.
            if (Radio262680_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation is recorded only when a default display is available.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme.
        applyToolbarTheme(-1);


    }

    private void savePlaylist() {

        // Saving is done by the playlist manager service; the playlist reaches it through the
        // static setLastPlaylist, and it is written under the shared JSON filename.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.action.SAVE", null, this,
                Radio262680_PlaylistManager.class);

        // specify a filename for storage
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262680_playlist.json");

        Radio262680_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set before the adapter check, so it moves even if the item
            // cannot be played.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            // The item comes from the adapter. Without an adapter or item, playback is not
            // started.
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Autoplay is off, so the service plays only the requested track.
            audioService.setAutoPlay(false);

            Intent playIntent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            // the play intent should tell which track number to play
            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Clearing the title view makes updatePlaybackUi set the new track's title.
            trackTitleView = null;

            // An unbound service is bound with the play intent, and the UI is updated when it
            // connects; a bound one is updated right away.
            if (!serviceBound) {
                bindingInProgress = true;
                int flags = Context.BIND_AUTO_CREATE;
                bindService(playIntent, audioConnection, flags);
            } else {
                updatePlaybackUi();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // controls never show someone else's playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    // Playing refreshes the title, time and progress loop, shows pause, and stops
                    // any blinking with the time left visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the new title, shows pause and resets the progress and time
                    // to the start.
                    case Preparing:
                        if (audioService != null) {
                            // show the current track title
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Stopped resets the progress, shows play and clears the title, unless the
                    // title already shows the no_track message.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        String noTrackMessage = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackMessage)) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so per-row play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                int position = -1;
                if (seekBar != null) {
                    // The position is 0 when the extra is missing.
                    position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    setTimeText(currentTime);
                } else {
                    position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    String currentTime = TimeFormatter.format(position);
                    setTimeText(currentTime);
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While stopped, a non-empty text is blanked unless
                // the title already shows no_track.
                String trackTitle = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

                // without a text from the intent, show the no_track message
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);

            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {

                // An error message, if present, replaces the track title.
                String trackTitle = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // receives the results of the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // whether the service is using this activity's playlist
                boolean isPlaying = false;
                // A service with no playlist counts as playing this one, so the loaded playlist is
                // handed to it below.
                if (audioService != null) {
                    isPlaying = true;
                    if (audioService.getPlaylist() != null) {
                        isPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                // these modes are not stored with the playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Repeat and shuffle come from preferences, because they are not stored with the
                // playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                // The manager leaves its result in the static last-playlist slot.
                Playlist playlist = Radio262680_PlaylistManager.getLastPlaylist();

                if (playlist != null) {
                    // The activity adopts the loaded playlist, applies the stored modes, syncs the
                    // service and refreshes the list, which may also trigger auto-play.
                    Radio262680.this.playlist = playlist;
                    Radio262680.this.playlist.repeatMode = repeatMode;
                    Radio262680.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio262680.this.playlist);

                    refreshTrackList();

                    // save the playlist
                    savePlaylist();

                    // Services that were using the previous playlist are given the new object.
                    if (isPlaying) {
                        audioService.setPlaylist(Radio262680.this.playlist);
                        audioService.playerType = 3;
                    }

                    // update the track title if the service is playing
                    updatePlaybackUi();

                    // A paused player restarts the time blink once the list is updated.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no usable saved playlist, so build it again
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // whether the service is using this activity's playlist
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = true;
                    if (audioService.getPlaylist() != null) {
                        isPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                // these modes are not stored with the playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist playlist = Radio262680_PlaylistManager.getLastPlaylist();

                if (playlist != null) {
                    Radio262680.this.playlist = playlist;
                    Radio262680.this.playlist.repeatMode = repeatMode;
                    Radio262680.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio262680.this.playlist);

                    refreshTrackList();

                    if (isPlaying) {
                        audioService.setPlaylist(Radio262680.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Radio262680.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING needs handling: it stops the refresh animation.
                    // Enum.valueOf throws IllegalArgumentException for an unknown status name.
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

}
