/*
 * Shows a playlist of radio stations and drives a bound AudioService and AudioCacheService from
 * it. onCreate either builds the playlist from four string-array resources or asks
 * Radio263439_PlaylistManager to load or expand a saved JSON playlist; that result comes back to
 * PlaylistManagerReceiver, which passes it to syncServicePlaylist and refreshList. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes each of those
 * steps, so the two methods must stay paired. Buttons, context-menu groups and options-menu items
 * send Intents to the services, while AudioServiceReceiver and the one-second progressUpdater keep
 * the title, time and play/pause buttons current. Track info is fetched by a task started while
 * dialog 3 is prepared and shown in dialog 2, and its fields survive restarts through the saved
 * instance state.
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

import com.mivorio.dev513556.app519050.AudioService.PlaybackState;
import com.mivorio.dev513556.app519050.Playlist.AdvanceReason;
import com.mivorio.dev513556.app519050.Playlist.PlaylistSource;
import com.mivorio.dev513556.app519050.Playlist.RepeatMode;
import com.mivorio.dev513556.app519050.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/** List of all radio stations. */
public class Radio263439 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    // colors
    int themeColor = -1;
    /**
     * Set only in onToolbarSwatchReady when that callback gets a colour other than -1; it then
     * becomes the background of the controls layout.
     */
    private int toolbarColor;
    /**
     * Starting tint for the player controls; applyThemeColors replaces it with the toolbar theme's
     * text colour or with a colour passed in.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Derived from primaryColor through the toolbar theme's accent colour; the tinting in
     * applyThemeColors itself uses primaryColor.
     */
    private int secondaryColor = 0xdfffffff;

    // Set/save track we're fetching info for
    AudioItem pendingTrack;

    /**
     * Inflated each time onCreateDialog builds dialog 2, and stays null until then;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved under TrackInfoScrollY and applied by a
     * posted scrollTo when the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by applyStreamInfo, saved and restored under matching
     * TrackInfo* keys, and a null or empty value hides that section of dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line listener and bitrate summary built in applyStreamInfo, or an empty
     * string when no stream info came back.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared with a query by isNewStatus and carried across restarts under the key LastBad7Html;
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and a
     * restored true value makes onCreate skip the 24-hour load limit.
     */
    boolean showingTrackInfo;

    /**
     * Holds the sound kind 1, 2 or 3 (ringtone, notification, alarm) that also serves as the
     * permission request code; -1 means no request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track waiting to become a sound; -1 means none, and it is
     * reset together with pendingRequestCode.
     */
    private int pendingSoundType = -1;

    // stream type
    private PlayerType streamType = PlayerType.STREAM;

    // reference to the SeekBar
    private SeekBar seekBar;

    // reference to the TextView showing the current position
    private TextView currentTimeView;

    // reference to the TextView showing the current track title
    private TextView trackTitleView;

    // reference to the Play/Pause/Stop buttons
    private ImageButton playButton, pauseButton, stopButton;

    // current playlist
    private Playlist playlist;

    // broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null, and onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can store it under StatusText.
     */
    String statusText;

    // feedback message
    private Toast toast = null;

    /**
     * The blinker's runnable applies this value to the time view and then flips it, so each tick
     * toggles between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
     * and saved under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable for the track arrays; it selects the load-or-expand path in
     * onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item whose action view is expanded to show progress; null before the menu exists
     * or when refresh was removed from it.
     */
    private MenuItem refreshItem;

    // get track data from a RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; restoreScrollPosition and savePlaybackState use it to move to and read
     * the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    // refreshes the cache state of the playlist items
    private CacheSyncTask cacheTask;

    // the bound AudioService instance and its binding flags
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection and cleared in onStop; CacheSyncTask reads it from
     * its background thread.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set only when onServiceConnected runs; onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;
    /**
     * Blocks a second bindService between asking to bind and onServiceConnected arriving; onStop
     * clears it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    // what optional features are allowed and in the context menu and system share action
    private boolean ringtoneAllowed = false;
    /**
     * The three sound flags and shareAllowed decide which entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Unlike the sound options, sharing a single track starts enabled.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareInMenu = true;

    // task fetching the track info
    TrackInfoTask trackInfoTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoHolder connectionTask;

    // start the refresh progress once the refresh menu item exists
    private boolean progressRunning;

    /**
     * Bound to the looper of the thread that constructs the activity, so runnables posted by
     * showStreamInfo and onPrepareDialog run there no matter which thread posts them.
     */
    private final Handler handler = new Handler();

    // display rotation when the activity was created
    private int rotation = -1;

    // Returns true if the playlist should start playing from the first track once it's ready
    private boolean refreshPending;

    // the track to play after the service connects (comes from a playlist Intent)
    private int autoPlayTrack = -1;

    // Manage bound audio service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs after bindService succeeds; it refreshes the display and then reconciles the
        // activity's playlist with the one the service holds.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef; the result may still be
            // null, which every later check here allows for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Called before the playlist swap below, so it shows what the service reports for
            // whatever playlist it has now.
            updateNowPlaying();

            // A service paused on this playlist starts the time display blinking, matching the
            // Paused case of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Nothing is reconciled until the playlist exists; a playlist that arrives later is
            // handed over by PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // use the service's playlist if it's the same one in the UI
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service busy with another non-empty playlist is left alone, so returning
                    // to this screen does not take over other playback.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The UI takes the service's own instance, so both sides share one current
                        // index and playback state.
                        playlist = servicePlaylist;
                        // Every request from this activity sets playerType to 3 and turns
                        // auto-play off before the service acts.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must get the same instance or its rows would keep showing
                        // the old playlist object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service is waiting, provide a playlist
                    audioService.setPlaylist(playlist);
                    // Reached when the service has no playlist or an empty one, so the UI playlist
                    // becomes the service's.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching Intent takes priority; the return keeps
                // refreshPending from also starting track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }

                // A pending start with no specific track plays from index 0.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Manage bound audio cache service.
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns the service only while it plays this playlist, and null otherwise, so seeking
        // while another playlist plays is not passed to the service.
        @Override
        AudioService getAudioService() {
            return isPlayingThisPlaylist() ? audioService : null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // After the binder arrives, the cache file is switched, this screen's cache file is merged
        // into it, and then a CacheSyncTask reconciles the playlist's cache states.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switchCache runs before mergeCache so the merge lands in audio_cache.dat.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio263439_cache.dat");

            // The task reads radio.playlist and radio.audioCacheService in the background, so
            // radio must be set before execute and the cache service must already be stored, as it
            // is above.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio263439.this;
            cacheTask.execute();
        }

        // The cache service reference and cacheBound are left as they are here; onStop clears
        // them.
        public void onServiceDisconnected(ComponentName name) {
            connectionTask = null;
        }
    };

    /**
     * Each tick of the timer toggles the time view, which makes the elapsed time flash while
     * playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // For example with blinkVisible false the view is hidden and the flag becomes
                // true, so the next tick shows it again.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the position display every second while the service is playing
    private Runnable progressUpdater = new Runnable() {
        // Each run writes the current position and reposts itself after 1000 ms while the service
        // is playing; once playback stops it simply does not repost, which ends the chain.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when the service has no position yet; the bar gets
                    // that value and the time text falls back to 0:00.
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // service wasn't ready
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // only do this while playing
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar when it exists and through the time
                        // view otherwise; updateNowPlaying removes the callback from the time view
                        // before starting a new chain.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // With no seek bar only the text is updated.
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // service wasn't ready
                        setTimeText("0:00");
                    }

                    // only do this while playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from one track: title, then its non-empty album, artist and year fields in
     * parentheses, then the URI when it may be shared, all wrapped in the listening_to string. For
     * example title Morning, no album, artist Ann and year 2001 give "Morning (Ann, 2001)"; an
     * empty title falls back to the bare URI, and a null track gives "".
     */
    private String describeNowPlaying(AudioItem track) {
        String nowPlaying = "";

        if (track != null) {
            String title = track.title;

            // Without a title the parenthesised part is skipped entirely and only the URI can be
            // used, with no hasShareableUri check.
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                // The third field in the parentheses is read from track.year.
                String duration = track.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDuration = duration != null && duration.length() > 0;
                // At least one field is needed before the parentheses are opened, so a title with
                // no metadata gets no empty "()".
                boolean hasMetadata = haveAlbum || haveArtist || haveDuration;

                // Fields are joined with ", " only between fields that are present; with only a
                // year the result is "Title (2001)".
                if (hasMetadata) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;

                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveDuration) {
                            title += ", " + duration;
                        }
                    } else if (haveArtist) {
                        title += artist;

                        if (haveDuration) {
                            title += ", " + duration;
                        }
                    } else {
                        title += duration;
                    }

                    title += ")";
                }

                // The space is added only when the title part is non-empty.
                if (track.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += track.uri;
                }

                nowPlaying = title;
            } else {
                // An empty or null URI leaves nowPlaying empty, so the method returns "".
                if (track.uri != null && track.uri.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to format; an empty one stays empty.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Makes a track the ringtone, notification or alarm sound once external storage may be
     * written. soundType 1, 2 or 3 is used as the permission request code, so
     * onRequestPermissionsResult can tell the three apart, and the track index waits in
     * pendingSoundType until the answer comes.
     */
    private void setRingtoneWithPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingSoundType = trackIndex;

        // Runs only after canWriteSettings has passed; storage permission is the second of the two
        // permissions this path needs.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the app explains first and asks
            // again only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation in UI

                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    // The same listener serves both buttons, so the switch tells OK (ask again)
                    // from Cancel (drop the pending request).
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request again
                                ActivityCompat.requestPermissions(Radio263439.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // user canceled
                                pendingRequestCode = -1;
                                // Clearing both values makes later onActivityResult or permission
                                // callbacks ignore this request.
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button clears the pending request as well.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                // showPermissionDialog wires this listener to both buttons.
                showPermissionDialog(getString(R.string.file_save_permission_request), click, cancel);
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // permission has already been granted

            switch (soundType) {
                // With permission already granted the sound is set at once; 1, 2 and 3 map to the
                // three RingtoneManager types and any other value does nothing.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is finished either way, so nothing is left for the permission callbacks.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks Radio263439_PlaylistManager to read the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final String filename = "Radio263439_playlist.json";

        // send a message to load the playlist
        Intent i = new Intent("com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.action.LOAD",
                null,
                this,
                Radio263439_PlaylistManager.class);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        // Callers pass 86400000 ms (24 hours) or 0 from onCreate and 86400000 from onRestart.
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // startService returns at once; the list is filled only when the broadcast comes back.
        startService(i);
    }

    // Shows the fetched stream info in the track info dialog
    /**
     * The lookup is over (Radio263439TrackInfoCallback, Radio263439ShowTrackInfoTask): no task runs any more.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * No track waits for its info any more.
     */
    void refreshTrackInfo() {
        pendingTrack = null;
    }

    /**
     * Called when a stream info lookup ends; it clears the running task and waiting track, then
     * posts the dialog swap to the handler so it happens on the UI thread.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    // The fields must be filled before showDialog(2), because onPrepareDialog
                    // reads them to build the dialog's sections.
                    applyStreamInfo(item, streamInfo);

                    // scroll to top
                    trackInfoScrollY = 0;

                    // display the info
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to the UI playlist, to the service's playlist (which may be a
     * different object) and to PLAYLIST_MODE, where getPlayOrder looks first.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service may hold another playlist object, so it is updated separately from the UI
        // one.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saving the enum name lets getPlayOrder rebuild it with ShuffleMode.valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        // menu items pass a null toastText
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service, on the UI playlist and under REPEAT_MODE;
     * PlaylistManagerReceiver applies the stored value to each newly loaded or expanded playlist.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            // Unlike shuffle, repeat goes to the service through its own setter rather than
            // through its playlist.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The name is read back with RepeatMode.valueOf, so it must stay a RepeatMode
                // constant name.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // menu items pass a null toastText
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Fills the track info fields from the stream info
    private void applyStreamInfo(AudioItem item, StreamInfo streamInfo) {
        // Turns stream info into dialog fields: the title, plus the current song after a blank
        // line when one exists, and a five-line summary of status, listeners, peak, maximum and
        // bitrate. Artist, album and year are always cleared, so those sections are hidden for
        // streams.
        String icecastInfo;

        // The comparison with StreamInfo.empty() is by identity; showStreamInfo is given that
        // value when no new lookup was made.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");

            // For example item title Station and song title News give "Station", two line
            // separators, then "News".
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status selects the online header and zero the offline one.
            String statusHeader = getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            // format the stream metadata
            icecastInfo = statusHeader;
            // Each value line is preceded by the platform line separator, so the summary has five
            // lines with no trailing separator.
            icecastInfo += crlf;
            icecastInfo += getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners,
                    streamInfo.uniqueListeners);
            icecastInfo += crlf;
            icecastInfo += getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners);
            icecastInfo += crlf;
            icecastInfo += getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners);
            icecastInfo += crlf;
            icecastInfo += getString(R.string.metadata_bitrate,
                    streamInfo.bitrate);
        } else {
            // Without stream info only the item title is shown and the summary section is hidden.
            trackInfoTitle = item.title;
            icecastInfo = "";
        }

        // The description always comes from the playlist item, not from the server.
        trackInfoShoutcast = icecastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a message with OK and Cancel both wired to the same click listener, which switches on
     * the button; cancel handles dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener click,
                                      DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
    }

    /**
     * The pause button is shown only while the service plays this playlist; otherwise play is
     * shown, so another playlist's playback never shows pause here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying alone is not enough; the service may be playing a different playlist.
        boolean playingThis = (isPlaying) &&
                (isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the cached file exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        // The same test as CacheSyncTask.isFileAvailable, but against the bound cache service; it
        // returns false when that service is not bound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Returns true if the query differs from the last one
    private boolean isNewStatus(String httpQuery) {
        // Returns true when the query is non-null and differs from lastHtml; for example with
        // lastHtml null any non-null URI counts as new, and a null query never does.
        boolean result;

        if (httpQuery != null) {
            result = !httpQuery.equals(lastHtml);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Used when the app may not change system settings: it stores the request, and on OK opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * picks up to continue.
     */
    private void requestSettingsPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingSoundType = trackIndex;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    // The settings screen is started for a result, so returning from it lands in
                    // onActivityResult with code 50.
                    case DialogInterface.BUTTON_POSITIVE:
                        // let the user grant the permission in the system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // user canceled
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        // Dismissal clears the request, just like the Cancel button.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), click, cancel);
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service's current track selected
        // in it. When the service holds a different playlist the method returns without handing
        // anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist gets the new one directly, with no index or state copied.
            if (servicePlaylist != null) {
                // Called before the playlists are compared.
                Playlist.prepare();

                // When the service's playlist already matches the activity's playlist field the
                // index search is skipped, but the state is still copied below.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service playing another playlist keeps it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the item the
                    // service reports as current.
                    int index = servicePlaylist.getCurrentIndex();

                    // Otherwise the current item is looked up in the new playlist, first as an
                    // item and then by URI; for example an item whose metadata changed but whose
                    // URI did not is still found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            // indexOf returns -1 when the item is not in the new playlist.
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so the list's now-playing
                // row is drawn correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            // Handing over the playlist also resets playerType to 3, as every request from this
            // activity does.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Popup a toast with the message
    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so each new message replaces the previous text
            // instead of queuing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Update the player controls with colors from the theme
    private void applyThemeColors(int backColor) {
        // -1 means no colour was given: the text colour of the toolbar theme is used, and without
        // such a theme primaryColor keeps its previous value.
        if (backColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = backColor;
        }

        // The accent colour below is computed from primaryColor, so it must be set first.
        secondaryColor = primaryColor;

        // Without a toolbar theme, secondaryColor stays equal to primaryColor.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's colour with primaryColor while keeping its shape from the
            // icon's alpha.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(primaryColor);
        }

        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets a playlist item as the default ringtone, notification sound or alarm.
    private void setAsSound(int index, final int type) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // for ringtones a phone, showing a long toast at the first failure. Only then does it
        // start SetRingtoneService with the item, folder and type; that service reports back to
        // SetRingtoneReceiver.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The playlist is checked after storage, so the storage message wins when both are
        // missing.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index gives null and the "could not get selected item" message.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (item != null) {
            // A live stream has no file to copy, so it cannot become a sound.
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
            } else {
                // Notification and alarm sounds are allowed without telephony; only ringtones need
                // a phone.
                if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    // set the sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder travels with the item, as the service needs it to find the file.
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
        }
    }

    // set the SeekBar time display
    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the track in the UI playlist, hands the playlist to the service and sends a play
     * Intent with TRACK_INDEX. It needs recyclerView to exist, which onCreate ensures.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The UI index is set even when the service is not yet available.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, which refreshList gave the same playlist; without an
        // adapter or service nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action and class come from the service itself, so the Intent targets the
            // running service type.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view reference makes updateNowPlaying look the view up again and set
            // the title, since it writes the title only while this reference is null.
            trackTitleView = null;

            // When no binding exists yet the play Intent is also used to bind, and
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    // set the title text based on the playlist state or what the service is playing
    private void setTrackTitle(String text) {
        // statusText is stored before the view check so the title survives a restart even when the
        // view is missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; callers pass only the three
     * types handled here.
     */
    private String getSoundTypeName(int soundType) {
        int message;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                message = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                message = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                message = R.string.alarm_sound;
                break;

            default:
                // Any other value is a programming error and throws instead of returning a blank
                // name.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(message);
    }

    // Returns the event name for analytics
    private static String getEventName() {
        // Lower-cases "Radio" and appends "_event", giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio263439_PlaylistManager to rebuild the playlist from the four track resource arrays
     * and save it as JSON afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and both
     * stop the progress started at the end.
     */
    private void expandPlaylist() {
        // send a message to expand the playlist
        Intent i = new Intent("com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio263439_PlaylistManager.class);

        // hand the current playlist options to the manager
        Playlist.PlaylistBuilder playlistReq = new Playlist.PlaylistBuilder(this);
        // The name matches the one onCreate gives the resource-built playlist, so both can be
        // recognised as the same playlist.
        playlistReq.name = "Radio263439/radio_playlist_40";
        playlistReq.source = PlaylistSource.AUTOMATIC;
        // Expansion keeps the stored shuffle order but always starts with repeat off;
        // PlaylistManagerReceiver then applies the stored repeat mode.
        playlistReq.shuffleMode = getPlayOrder();
        playlistReq.repeatMode = RepeatMode.OFF;
        playlistReq.ownerClassName = getClass().getName();
        // The options are passed through a static on the manager rather than in the Intent, so
        // they must be set before startService.
        Radio263439_PlaylistManager.setCurrentPlaylist(playlistReq.build());

        // Resource ids are passed instead of the strings; the manager reads the arrays itself.
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio263439_track_files);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio263439_track_titles);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio263439_track_descriptions);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio263439_track_types);
        // Same file name as loadPlaylist and savePlaylist, so a later load finds this result.
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263439_playlist.json");

        // request that the playlist be saved when parsing is complete
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context was used for the Intent, so the request does not hold this
        // activity.
        startService(i);

        // If the menu is not created yet this only records that the progress must start later.
        startProgressUpdates();
    }

    // Update the displayed playlist from the new AudioItems
    private void refreshList() {
        // Before onCreate sets up the RecyclerView there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio263439));
        } else {
            // setPlaylist lets the adapter show the new playlist without a new adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // go to where the user was last listening
        restoreScrollPosition();

        // if playback is waiting, start it here
        if (playlist != null && audioService != null) {
            // Playback is started here only when a track is waiting from the Intent or
            // refreshPending is set.
            boolean match = true;

            // A track from the Intent is played only if the service is stopped, or paused on
            // another playlist; for example a paused service on this playlist is left paused.
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                match = playlist.isSamePlaylist(audioPlaylist);

                // start playing if:
                // * the service is stopped
                // * or the service is paused and it's not playing this playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !match)) {
                    // playTrack also hands the playlist to the service.
                    playTrack(autoPlayTrack);
                }

                // The request is used once, whether or not it started playback.
                autoPlayTrack = -1;
            } else {
                // Without any pending start the method ends here and leaves refreshPending as it
                // is.
                if (!refreshPending) {
                    return;
                }

                // The same stopped-or-paused-elsewhere rule applies, starting at track 0.
                Playlist audioPlaylist = audioService.getPlaylist();
                match = playlist.isSamePlaylist(audioPlaylist);

                // start playing if:
                // * the service is stopped
                // * or the service is paused and it's not playing this playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !match)) {
                    // A service that is playing anything, or paused on this playlist, is not
                    // interrupted.
                    playTrack(0);
                }
            }

            // The flag is cleared even when playback was not started.
            refreshPending = false;
        }
    }

    // Returns the shared preferences holding the playlist modes
    private SharedPreferences getPlaylistPrefs() {
        // Shuffle and repeat modes are kept in this private preferences file, separate from the
        // activity-only preferences used for the scroll position.
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; with nothing stored the order comes from the UI playlist,
     * then from the service, and otherwise is SEQUENTIAL.
     */
    private ShuffleMode getPlayOrder() {
        ShuffleMode order = null;
        // getPlaylistPrefs is never null here because getSharedPreferences returns a preferences
        // object.
        String saved = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            order = ShuffleMode.valueOf(saved);
        }

        // valueOf never returns null, so the fallbacks apply only when nothing was stored.
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // The stored index may be past the end of a shorter new list; scrollToPosition
            // receives it unchanged.
            int firstPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, and when a playlist exists its playback state name and
     * current index; runs from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION occurs when no row is fully visible, for example an empty list, and is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // save the playlist state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state is stored by enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Stops blinking the current time and shows it
    private void stopBlinking() {
        // The view is made visible after stopping, so stopping during a hidden phase does not
        // leave the time invisible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both exist and the service holds the same playlist; most UI updates and
     * service requests in this class are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Returns false if the app may not modify system settings (Android 6.0+)
    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) the check is skipped and the result is always true.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    // Resets the seek bar and time display to the track beginning
    private void resetProgress() {
        // The seek bar is looked up lazily because onStop clears the reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    // Return true unless the device reports no phone type
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having a phone; only a reported phone type of NONE
        // returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only storage fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows progress by expanding the refresh item's action view. Without the item it sets
     * progressRunning, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void startProgressUpdates() {
        boolean startLater;

        // progressRunning ends up false after a successful expand and true only while the start is
        // still waiting for the menu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            // the menu isn't ready yet, start once it is
            startLater = true;
        }

        // The flag is also saved under StartProgressWhenActionReady so a waiting start survives a
        // restart.
        progressRunning = startLater;
    }

    /**
     * Collapses the refresh action view and drops any start still waiting for the menu.
     */
    private void stopProgressUpdates() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing unless the service plays this playlist. It then writes the title (only while
     * trackTitleView is null), the time, a fresh progressUpdater chain when playing, and the
     * play/pause buttons.
     */
    private void updateNowPlaying() {
        // don't update the display unless it's for the current playlist
        if (audioService != null && isPlayingThisPlaylist()) {
            // Without a current track only the time is reset.
            if (audioService.hasCurrentTrack()) {
                // The title is written only after the view reference was cleared by playTrack or
                // onStop, so later calls leave text from AudioServiceReceiver untouched.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position yet and is shown as 0:00.
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                // keep updating the time while playing
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps repeated calls from starting a second one-second chain.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // Both branches end with the buttons updated from the service state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to Radio263439_PlaylistManager to be written to the same JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final String filename = "Radio263439_playlist.json";

        // send a message to save the playlist
        Intent i = new Intent("com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.action.SAVE",
                null,
                this,
                Radio263439_PlaylistManager.class);
        i.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", filename);
        // The static hand-off must happen before startService, because the manager takes the
        // playlist from there.
        Radio263439_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Row taps play the tapped index; a negative index means no valid row and is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        // playTrack hands the playlist to the service and sends the play Intent.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263439");
    }

    /**
     * Builds the long-press menu for a row: the group id encodes the action and the item id is the
     * playlist index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Group 6 is the track info entry, added only when the track itself exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                // Group 4 shares the text built by describeNowPlaying.
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The analytics title is the activity title from resources.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio263439_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared checker decides reachability of the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by requestSettingsPermission;
     * every result is then passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // returning from the write settings screen
        if (requestCode == 50) {
            // Granting write-settings continues with the storage permission step; a refusal drops
            // the request.
            if (canWriteSettings()) {
                // proceed with the last setRingtoneWithPermission() request
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    // Both values must still be set; a dialog cancel in between would have reset
                    // them.
                    setRingtoneWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                // restore state
                pendingRequestCode = -1;
                // Without the permission the waiting request is abandoned.
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons; prev and next move the service only when it plays this playlist
     * and otherwise just move the list's current row; shuffle toggles the stored order; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the UI playlist to the service and starts its current index, or 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index sent is the UI's current one, so a row selected by prev or next
                    // while stopped is the one that plays.
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio263439");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev only moves this list's cursor and does
                // not disturb that playback.
                if (isPlayingThisPlaylist()) {
                    // pass the request to service
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    // notifyDataSetChanged repaints every row so the now-playing marker moves with
                    // the cursor.
                    if (playlist != null) {
                        // just move the UI
                        playlist.previous();

                        // notify the adapter so the now playing indicator is repositioned properly
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next works the same way; advancing the UI is marked MANUAL.
                if (isPlayingThisPlaylist()) {
                    // pass the request to service
                    startService(new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // just advance UI
                        playlist.next(AdvanceReason.MANUAL);

                        // notify the adapter so the now playing indicator is repositioned properly
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored order, not the playlist field, so it matches what
                // getPlayOrder reports.
                if (getPlayOrder() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or null mode counts as OFF, so the first press sets
                // ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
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

                    default:
                        break;
                }
            }
        }
    }

    // This handles the context menu.
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist index set by onCreateContextMenu.
        final int itemId = item.getItemId();

        // -1 is not a row index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids 1 to 19 select the action; unknown groups go to the base class and known ones
        // report the item as handled.
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // The sound groups need write-settings first, then storage permission, so each
                    // one either continues straight on or asks through the settings screen.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // share
                if (shareAllowed) {
                    // intent stays null when the playlist or track is missing, and then nothing is
                    // started.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            // describeNowPlaying gives "" for a track with neither title nor URI.
                            String text = describeNowPlaying(track);

                            // make sure to share SOMETHING
                            if (text.length() == 0) {
                                // The fallback names the station picked by themeColor.
                                text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }

                            // build the share intent
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null) {
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrack = track;
                        // The progress dialog starts the info fetch from onPrepareDialog, and
                        // showStreamInfo or the callbacks close it.
                        showDialog(3);
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    // Download and play applies only to downloadable tracks that are not live
                    // streams; other tracks are ignored silently.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // cache and play using the audio service
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;

                        // This play Intent is not sent now; it is wrapped in a PendingIntent for
                        // the cache service to fire after the download.
                        Intent i = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        i.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
                        i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio263439_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            i.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);
                        }

                        // A separate PendingIntent lets the service reload this playlist from its
                        // JSON file, and it gets its own request code.
                        Intent loadIntent =
                                Radio263439_PlaylistManager.createLoadIntent(this, "Radio263439_playlist.json");
                        i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Fresh request codes from RequestCodes.next keep these PendingIntents
                        // from matching earlier ones that have equal Intents.
                        PendingIntent intent = PendingIntent.getService(this, requestCode, i, 0);

                        // A null PendingIntent shows the "unable to start audio service" message.
                        if (intent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // download is sent as a started-service Intent carrying the same
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, intent);
                            } else {
                                // cache and play without a bound cache service
                                Intent download = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                                download.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", intent);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio263439");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Plain download only queues the file and never plays it.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        } else {
                            // start the download service but don't play
                            Intent i = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            i.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            case 13: // stop downloading
                // Cancelling needs a bound cache service; without one this group does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14: // play
            case 15: // start streaming
                // Play and start streaming both go through playTrack.
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263439");
                break;

            case 16: // pause
                // Pause and stop act only on the track the service is currently playing from this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // pause the current track
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // stop the current track
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 18: // stop and remove
                if (audioService != null && playlist != null) {
                    boolean doUpdateUI = false;

                    // For the playing track the service is stopped directly before its saved
                    // progress is reset to 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // stop the current track
                        audioService.stop();

                        // Progress is reset by URI through the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        doUpdateUI = true;
                    } else if (audioCacheService != null) {
                        // For any other row only the saved progress is reset, and only when the
                        // cache service is bound.
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        doUpdateUI = true;
                    }

                    // The list is repainted only when something changed.
                    if (doUpdateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null) {
                        // Without a bound cache service the delete is sent as an Intent to start
                        // it.
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
                            startService(i);
                        }
                    }
                }
                break;

            // Groups not listed here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up views and the playlist: inflates the controls, wires buttons and seek bar, restores
     * saved fields, reads a track to auto-play from the Intent, then loads, expands or builds the
     * playlist before applying theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first.
        super.onCreate(savedInstanceState);

        // broadcast receiver for audio service events
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263439_activity_title);

        // inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls must be inflated before the play, pause and stop buttons are looked up
        // below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);

            // If nothing is inflated the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // create the callback for the play/pause and stop buttons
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

        // The seek bar's listener sends seeks only while this playlist plays.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        // get the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset; the default station index is used for the share fallback text.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // True when a track info dialog was showing or a lookup was running; it forces a reload
        // rather than using a saved playlist that may be old.
        boolean showProgressDialog;

        // get description data
        if (savedInstanceState != null) {
            // A managed dialog that was showing is rebuilt by the framework on restore, and
            // onPrepareDialog then uses these restored fields.
            showProgressDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showProgressDialog;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track means the progress dialog was up and its lookup will
            // restart.
            if (pendingTrack != null) {
                showProgressDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The title view is filled from the restored text before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A progress start still waiting for the menu is carried over here.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showProgressDialog = false;
        }

        // see if there's a playlist track to play
        Intent intent = getIntent();

        // The auto-play track is read only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No automatic start from track 0 is pending at creation.
        refreshPending = false;

        // While the manager is already loading, no new request is sent; the receiver picks up the
        // result.
        if (!Radio263439_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio263439_track_types,
                    R.array.Radio263439_track_files);

            // Expandable playlists show the refresh item and are loaded from the saved JSON file.
            if (playlistExpandable) {
                refreshNeeded = true;

                // see if we should try to load the saved playlist or expand it again
                boolean loadOnly = !showingTrackInfo && !showProgressDialog;
                // A saved playlist up to 86400000 ms (24 hours) old may be used; 0 is passed when
                // restored dialog state was found.
                long maxAgeMillis = loadOnly ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // copy strings from resources and generate a simple list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name matches the one used in expandPlaylist, so both are recognised as the
                // same playlist.
                builder.name = "Radio263439/radio_playlist_40";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio263439_track_files,
                        R.array.Radio263439_track_titles,
                        R.array.Radio263439_track_descriptions,
                        R.array.Radio263439_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                // The resource-built playlist takes the stored shuffle order but always starts
                // with repeat OFF.
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // populate the list view
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these; after a restart the saved values were read
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio263439_track_types,
                        R.array.Radio263439_track_files);
                refreshNeeded = playlistExpandable;
            }

            // see if the PlaylistManager is running, and reconnect the progress display
            if (Radio263439_PlaylistManager.isExpanding(this)) {
                startProgressUpdates();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        // Rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the toolbar theme's text colour; onToolbarSwatchReady calls this again with the
        // swatch colour later.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (progress while fetching); other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog loader;
        Dialog dialog;

        switch (dialogId) {
            case 2: // track info
                // inflate the layout for the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // getting track info
                // The spinner has no progress value, so it is indeterminate.
                loader = new ProgressDialog(this);
                dialog = loader;

                loader.setMessage(getString(R.string.getting_track_info));
                loader.setIndeterminate(true);
                // Cancelling stops the running lookup so its result no longer opens the info
                // dialog.
                loader.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup runs only when a task exists; a cancel with no task changes
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and starts any
     * progress that was waiting for the refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with its own icon.
        if (showShareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is stored here so startProgressUpdates can expand its action view.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // A start requested before the menu existed is made now.
            if (progressRunning) {
                startProgressUpdates();
            }
        } else {
            // A null refreshItem makes the start and stop progress methods skip the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class is called with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A delayed ad load fills the same layout as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    /**
     * Cancels a running lookup so it does not act on this activity after it is gone.
     */
    @Override
    public void onDestroy() {
        // cancel getting track info
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // The pending track and service reference are dropped.
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    // This handles events from the options menu.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Items not matched here leave processed false.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so the reloaded list can return to it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263439");
                processed = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they fall through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // Builds share text from what the service plays, then from the UI's current track,
            // then from the station name.
            case R.id.share: {
                String status = "";

                // The service's own now-playing text is used while it has a track, even one from
                // another playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }

                        status += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the UI's current item is described.
                    status = describeNowPlaying(playlist.getCurrentItem());
                }

                // make sure to share SOMETHING
                if (status.length() == 0) {
                    // Ensures the share text is never empty.
                    status = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, status);

                startActivity(intent);

                processed = true;
                break;
            }

            // Menu-driven shuffle changes pass no toast text.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            default:
                break;
        }

        // The base class still runs for items not handled above.
        if (processed || super.onOptionsItemSelected(item)) {
            processed = true;
        }

        return processed;
    }

    /**
     * The list position and playback state are saved each time the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stores the first visible row, the playback state and the current index.
        savePlaybackState();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    /**
     * For dialog 2 fills each section from the trackInfo fields; for dialog 3 starts the matching
     * lookup for pendingTrack, by stream, asset or remote URI.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // The base class prepares the dialog first.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: // track info
                // Sections are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, summary and description sections each show their
                    // heading, divider and text only when the value is non-empty, and hide all
                    // three otherwise.
                    String text;

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Stream info always clears artist, album and year, so these sections are
                    // hidden for streams.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            text = trackInfoArtist;
                            artistText.setText(text);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    // Same rule as the artist section.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            text = trackInfoAlbum;
                            albumText.setText(text);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            text = trackInfoYear;
                            yearText.setText(text);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The summary section shows the listener and bitrate lines from
                    // applyStreamInfo.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // The scroll offset is restored only when the description is shown.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // scroll to the last set position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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

                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // getting track info
                // The track was stored by the context menu or restored from the saved state.
                final AudioItem item = pendingTrack;

                // Without a track a warning is posted.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(Radio263439.this,
                                        R.string.warn_no_current_track,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }

                // Live streams fetch stream info from the server only when the URI differs from
                // lastHtml; otherwise showStreamInfo shows empty info at once.
                if (item.type.isLiveStream()) {
                    // fetch the stream info from the server unless it was just fetched
                    if (isNewStatus(item.uri)) {
                        // The waiting track is kept so a restart can resume the lookup.
                        pendingTrack = item;

                        // The listener gets this activity and the item.
                        StreamInfoTask.DownloadListener callback = new Radio263439DownloadListener(this, item);

                        // request the stream info
                        StreamInfoTask task = new StreamInfoTask(callback);
                        // Stored so that cancelling the dialog or onDestroy can cancel it.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // With StreamInfo.empty() only the item title and description appear.
                    showStreamInfo(item, StreamInfo.empty());
                    return;
                }

                // Other tracks get their info through a TrackInfoCallback.
                pendingTrack = item;

                // The callback gets this activity and the item.
                TrackInfoCallback callback = new Radio263439TrackInfoCallback(this, item);

                // Assets are read locally; other URIs fall through to the remote task below.
                if (item.isAsset()) {
                    // read the track info from the bundled asset
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;

                    try {
                        // The playlist folder defaults to Playlist.DEFAULT_AUDIO_FOLDER when there
                        // is no playlist.
                        String trackUri = item.uri;
                        // The asset path gets the playlist folder as a prefix when the folder is
                        // not empty, for example folder "music" and uri "a.mp3" become
                        // "music/a.mp3".
                        String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;

                        if (folder != null && !"".equals(folder)) {
                            trackUri = folder + "/" + trackUri;
                        }

                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUri)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();

                        // On failure the lookup is dropped and the progress dialog removed, with
                        // no info dialog shown.
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    // removeDialog runs later through the handler.
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // request the remote track info
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                // Stored so it can be cancelled like the other tasks.
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds set by setRingtoneWithPermission, and
     * pendingSoundType holds the track index; a refused or cancelled request (empty results) sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Other codes go to the base class.
        switch (requestCode) {
            case 1: // ringtone
                // Only the first result is checked, because one permission was asked for.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The request is finished in every case, so both values are cleared.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Returning from a stop rechecks an expandable playlist with the manager.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked again.
        if (playlistExpandable) {
            AdManager.refresh();

            // see what we should be doing
            PlaylistStatus status = Radio263439_PlaylistManager.readStatus(this);

            // An EXPANDED status triggers another expansion and a SAVED one reloads the file,
            // accepting a copy up to 24 hours old; other statuses change nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours, the same limit onCreate uses.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the activity is being rebuilt for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The base class supplies the object that is returned.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every field onCreate reads back; each key here must match its read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is stored only when a lookup is in progress.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Stored under LastBad7Html, the key onCreate reads.
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the dialog's scroll view.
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

        // save progress bar state
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        // The menu and playlist flags are stored for the next onCreate.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Starts binding and registers the receivers that onStop undoes, then refreshes the display.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read each time the activity starts.
        streamType = PodcastPreferences.getPlayerType(this);

        // this instance should only start and bind an AudioService once
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;

            // The START action goes to AudioService with player type 3.
            Intent i = new Intent("com.mivorio.dev513556.app519050.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // BIND_AUTO_CREATE keeps the service alive while this activity is bound.
            i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

            // start and keep the audio service in memory while connected
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache binding uses the bindService return value, so a failed bind is retried on the next
        // start.
        if (!cacheBound) {
            // Once connected, the cache connection starts a CacheSyncTask.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register receiver to respond to audio service events
        if (audioReceiver == null) {
            final String STATE_CHANGED = "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED";
            final String POSITION_CHANGED = "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED";
            final String TEXT_CHANGED = "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String TRACK_CHANGED = "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED";
            final String AUDIO_ERROR = "com.mivorio.dev513556.app519050.broadcast.ERROR";

            // The audio service's five actions go to AudioServiceReceiver through the local
            // broadcast manager.
            IntentFilter iF = new IntentFilter(STATE_CHANGED);
            iF.addAction(TEXT_CHANGED);
            iF.addAction(POSITION_CHANGED);
            iF.addAction(TRACK_CHANGED);
            iF.addAction(AUDIO_ERROR);
            // The DEFAULT category is added to all three filters.
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            // Registration happens only when the field is null.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iF);
            }
        }

        // register receiver to respond to ringtone events
        if (ringtoneReceiver == null) {
            final String RINGTONE_SET = "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET";
            final String AUDIO_ERROR = "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR";

            IntentFilter iF = new IntentFilter(RINGTONE_SET);
            iF.addAction(AUDIO_ERROR);
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iF);
            }
        }

        // register with the playlist manager
        if (playlistReceiver == null) {
            final String PLAYLIST_LOADED =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String PLAYLIST_NOT_LOADED =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String PLAYLIST_SAVED =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String PLAYLIST_EXPANDED =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String EXPANSION_ERROR =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.ERROR";

            IntentFilter iF = new IntentFilter(PLAYLIST_LOADED);
            iF.addAction(PLAYLIST_NOT_LOADED);
            iF.addAction(PLAYLIST_SAVED);
            iF.addAction(PLAYLIST_EXPANDED);
            iF.addAction(EXPANSION_ERROR);
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iF);
            }
        }

        // onStop clears seekBar, so it is looked up again here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // display progress
        updateNowPlaying();
    }

    /**
     * Saves the playlist, stops the cache sync, unbinds both services, unregisters the receivers
     * and drops cached views, undoing each step of onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and never while the manager is already saving.
        if (playlistExpandable) {
            // save the playlist unless the manager is busy with it
            if (!Radio263439_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before unbinding.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when cacheBound is true, so an unbind never follows a failed bind.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Cleared so background code no longer reaches the unbound service.
            audioCacheService = null;
        }

        // The unbind happens while bound or while a bind is pending. bindRequested is reset with
        // it so the next onStart binds again.
        if (serviceBound || bindRequested) {
            // unbind, but don't close this service
            unbindService(serviceConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and nulled, so onStart will register it again.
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

        // These views are looked up again later; clearing trackTitleView also lets
        // updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Both are stopped so no visibility or progress change runs after onStop.
        stopBlinking();
        stopProgressUpdates();
    }

    /**
     * Called with colours taken from the toolbar; -1 means none.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Only a real colour is applied to the background.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // textColor is passed on as given, and -1 takes the theme's text colour.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The main layout includes the ViewStub for the controls and the RecyclerView.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string decides success or error.
            String action = intent.getAction();

            // neither the success nor the error broadcast is acted upon
            if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the UI one,
     * takes the stored repeat and shuffle modes and is synced with the service; a failed load
     * falls back to expansion; an expansion error stops progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String PLAYLIST_LOADED =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String PLAYLIST_NOT_LOADED =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String PLAYLIST_SAVED =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String PLAYLIST_EXPANDED =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String EXPANSION_ERROR =
                    "com.mivorio.dev513556.app519050.Radio263439.PlaylistManager.broadcast.ERROR";

            // The same five actions as the filter registered in onStart.
            final String action = intent.getAction();
            boolean wasPlayingThisPlaylist;

            // A loaded playlist is taken from the manager's static current playlist.
            if (PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; a service with no playlist also counts.
                wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Stored repeat mode, with OFF when none is stored; valueOf throws on a name that
                // is not a RepeatMode.
                RepeatMode repeatMode = RepeatMode.valueOf(getPlaylistPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlayOrder();

                // A null result leaves the current playlist and display unchanged.
                Playlist currentPlaylist = Radio263439_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // The UI now uses the manager's playlist.
                    playlist = currentPlaylist;
                    // Every load takes the repeat mode stored under REPEAT_MODE, else OFF.
                    playlist.repeatMode = repeatMode;
                    // Shuffle order comes from getPlayOrder.
                    playlist.shuffleMode = shuffleMode;

                    // keep the service's current track selected
                    syncServicePlaylist(playlist);

                    // refreshList also runs any pending auto-play.
                    refreshList();
                    // Saving right away stores the loaded playlist with the modes just applied.
                    savePlaylist();

                    // When the service was playing the old playlist or had none, it is given the
                    // new one.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // blink the current time if necessary
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to building the playlist from resources.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as a load, except that no save is sent; the expand request already
                // asked to be saved.
                wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.valueOf(getPlaylistPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                ShuffleMode shuffleMode = getPlayOrder();

                Playlist currentPlaylist = Radio263439_PlaylistManager.getCurrentPlaylist();

                // A null playlist still stops the progress below.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // keep the service's current track selected
                    syncServicePlaylist(playlist);

                    // The list shows the expanded playlist.
                    refreshList();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops once expansion has finished.
                stopProgressUpdates();
            } else if (PLAYLIST_SAVED.equals(action)) {
                // nothing to do
            } else if (EXPANSION_ERROR.equals(action)) {
                // The status names a PlaylistStatus; valueOf throws on any other name.
                String status =
                        intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only ERROR_EXPANDING stops the progress.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);

                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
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
     * Handles the audio service's events: state changes update buttons, blinking, seek bar and
     * title; position updates move the time; text changes set the title; errors show their
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String STATE_CHANGED = "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED";
            final String POSITION_CHANGED = "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED";
            final String TEXT_CHANGED = "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String TRACK_CHANGED = "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED";
            final String AUDIO_ERROR = "com.mivorio.dev513556.app519050.broadcast.ERROR";

            // The action string selects the branch below.
            String action = intent.getAction();

            // ignore events for other playlists
            if (!isPlayingThisPlaylist()) {
                // Events while another playlist plays are ignored, so this screen only follows its
                // own playlist.
                return;
            }

            // Only this branch repaints the list.
            if (STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (PlaybackState.valueOf(state)) {
                    // Preparing shows pause at once and resets the time before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // show the time
                        stopBlinking();

                        // start with an empty seek bar
                        if (seekBar != null) {
                            // The bar starts at 0.
                            seekBar.setProgress(0);
                        }

                        // start at the track beginning
                        setTimeText("0:00");
                        break;

                    // Stopped resets the progress and shows play.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // clear the title so it's updated when playback starts
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Clearing the title keeps a stopped track's name from lingering; the
                            // no_track text is kept.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused shows play and flashes the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // flash the time
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // repaint the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter repaints all rows to move the state indicator.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if (TEXT_CHANGED.equals(action)) {
                // summary text has changed
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

                // Non-empty text is blanked only when the service is stopped and the title is not
                // the no_track text; empty text is shown as no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // The same rule as the Stopped case keeps a stopped track's name from coming
                    // back.
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // An empty or missing text shows the no_track text.
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if (TRACK_CHANGED.equals(action)) {
                // not used by this list
            } else if (AUDIO_ERROR.equals(action)) {
                // show an error message
                String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Checks the cache state of every playlist item and updates it where needed
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services through it
         * from the background thread.
         */
        Radio263439 radio;

        /**
         * Reconciles each playlist track's cache entry with the files on disk and, while the
         * service is bound, the playing state of the current item; returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // These are read once at the start; later changes in the activity are not seen by this
            // run.
            Playlist currentPlaylist = radio.playlist;
            AudioCacheService cacheService = radio.audioCacheService;
            AudioService service = radio.audioService;
            boolean needsRefresh = false;

            // Without a playlist or cache service nothing is checked and the result is false.
            if (currentPlaylist != null && cacheService != null) {
                // Wi-Fi state is read once for the whole loop.
                boolean onWifi = NetworkState.isWifi();

                // With the audio service the loop also handles queued downloads and playing
                // states.
                if (service != null) {
                    boolean playingThis = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    // When another playlist plays, current is AudioItem.empty(), and the
                    // current-item branch below is skipped anyway because playingThis is false.
                    AudioItem current = playingThis ? service.getCurrentItem() : AudioItem.empty();

                    int items = currentPlaylist.size();
                    needsRefresh = false;

                    // The loop checks isCancelled on each pass, so onStop can end it between
                    // tracks.
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);

                        if (track != null) {
                            String mediaUri = track.uri;
                            boolean isPlayingItem = track.matches(current);

                            // Tracks without a cache entry are skipped except for the current-item
                            // check below.
                            if (cacheService.contains(mediaUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(mediaUri);

                                // A cached entry whose file is gone is marked uncached; a
                                // DOWNLOADED entry not yet marked becomes cached if its file
                                // exists, or returns to NONE.
                                if (cacheItem.cached) {
                                    // has the audio file been deleted from cache?
                                    if (!isFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(mediaUri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The DOWNLOADED branch reports a change either way.
                                    if (isFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(mediaUri, true);
                                    } else {
                                        cacheService.setState(mediaUri, CacheItem.CacheState.NONE);
                                    }

                                    needsRefresh = true;
                                }

                                // The state is read from the entry fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads start only on Wi-Fi and only for downloadable,
                                // non-live tracks.
                                if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        // start the download
                                        cacheService.queueDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlayingItem)) {
                                    // the item is marked as playing but isn't the current item
                                    cacheService.setState(mediaUri, CacheItem.CacheState.STOPPED);
                                    // A track marked playing or streaming that is not the
                                    // service's current item goes back to STOPPED.
                                    needsRefresh = true;
                                }
                            }

                            // update the current item so the indicator is correct
                            if (playingThis && isPlayingItem) {
                                // The current item gets STREAMING or PLAYING from the service, and
                                // PAUSED while paused.
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setState(mediaUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // When neither playing nor paused, the current item's state is
                                    // left alone.
                                    if (!service.isPaused()) {
                                        // continue skips marking a change for this item.
                                        continue;
                                    }

                                    cacheService.setState(mediaUri, CacheItem.CacheState.PAUSED);
                                }

                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // service not connected
                    int count = currentPlaylist.size();
                    // Without the audio service only the file checks run.
                    needsRefresh = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);

                        if (track != null) {
                            String mediaUri = track.uri;

                            if (cacheService.contains(mediaUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(mediaUri);

                                // A cached entry whose file still exists needs no change.
                                if (cacheItem.cached) {
                                    // has the audio file been deleted from cache?
                                    if (isFileAvailable(cacheService, cacheItem.fileName)) {
                                        // continue leaves needsRefresh unchanged for this track.
                                        continue;
                                    }

                                    cacheService.setCached(mediaUri, false);
                                } else {
                                    // Entries other than DOWNLOADED are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setCached(mediaUri, true);
                                    } else {
                                        cacheService.setState(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                needsRefresh = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return needsRefresh;
        }

        // Returns true if the cached file exists on disk
        private boolean isFileAvailable(AudioCacheService cacheService, String fileName) {
            // A null or empty name counts as missing; otherwise the path comes from getCachePath.
            return fileName != null && fileName.length() > 0
                    && new File(cacheService.getCachePath(fileName)).exists();
        }

        /**
         * Nothing is done on cancel; onStop has already dropped the task.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast and unboxing hold.
            Boolean needRefresh = (Boolean) result;

            // The list is repainted only for a finished run that changed something and while the
            // view still exists.
            if (!isCancelled() && needRefresh && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    // repaint the list
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
