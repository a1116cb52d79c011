/*
 * Drives a radio playlist screen: it obtains a playlist, lists it in a RecyclerView and controls
 * playback by binding to AudioService and sending it intents, while a bound AudioCacheService
 * handles downloads and cached copies. An expandable playlist is loaded, expanded and saved
 * through the Radio251805_PlaylistManager service and comes back as a broadcast to
 * PlaylistManagerReceiver; otherwise onCreate builds it directly from resource arrays. Service
 * state comes back through local broadcast receivers that onStart registers and onStop
 * unregisters. They update the title, elapsed time, seek bar and play or pause button, but only
 * while the service holds this screen's playlist. Row context menus route by group id to track
 * info dialogs, ringtone setting behind write-settings and storage permission steps, sharing and
 * cache actions, and shuffle and repeat modes persist in shared preferences.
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

public class Radio251805 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Index passed to StationNames; -1 means unset, and onCreate replaces it with
     * StationNames.getDefaultIndex. The share actions fall back to that station's name when no
     * track text can be built.
     */
    int stationId = -1;
    /**
     * Together with pendingRingtoneType this records a ringtone request waiting on a permission
     * step: 1, 2 or 3 select ringtone, notification or alarm in applySetRingtone and
     * onRequestPermissionsResult. Both fields are -1 when nothing is pending, and every cancel,
     * refusal or completion resets them together.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist row index of the pending request, since every caller passes the context
     * menu item id here; setRingtone later receives it as its listIndex argument.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and then reused, so a new message replaces the text of
     * the toast already on screen instead of queueing another one behind it.
     */
    private Toast toast = null;
    /**
     * Color for the control icons and the title and time text; onCreate calls applyToolbarColor,
     * which replaces this initial value.
     */
    private int themeColor = -536870913;
    /**
     * Derived from the toolbar theme in applyToolbarColor, with themeColor as the fallback when no
     * accent is found.
     */
    private int accentColor = -536870913;
    /**
     * serviceConnected is set by the audio connection callbacks and serviceBinding from the moment
     * a bind is requested, so onStart skips binding while a bind is in flight and onStop unbinds
     * if either flag is set.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm items: while they are false,
     * onCreateContextMenu adds no such item and the matching groups in onContextItemSelected do
     * nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Allows the Share row action, context menu group 4.
     */
    private boolean shareEnabled = true;
    /**
     * When true the Share options item is pinned to the action bar with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInActionBar = true;
    /**
     * Phase of the blinking elapsed time: the next blink tick shows the time view when this is
     * true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity, the main thread, so dialog work posted
     * from task callbacks runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start automatically, read from the launching intent's AutoPlayTrack extra; -1 means
     * none. The service connection or setupAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private static boolean firstRunPending = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the name material.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Binds this screen to AudioService; the connected callback adopts or supplies the playlist
     * and then starts any pending automatic playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service which is read here; audioService can
            // therefore end up null, and every use below checks for that.
            Radio251805.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio251805.this.serviceConnected = true;
            Radio251805.this.updateNowPlaying();
            // Restores the blinking time display when the screen reconnects to a service that is
            // paused on this playlist.
            if (Radio251805.this.audioService != null && Radio251805.this.isPlayingPlaylist() && Radio251805.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio251805.this.blinkTimer != null) {
                    Radio251805.this.blinkTimer.start();
                }
            }
            Playlist servicePlaylist;
            // Reconciles playlists: a non-empty service playlist that is the same as this screen's
            // replaces the local instance, so the activity and service share one object with the
            // service's current index and state. An empty or missing one receives this screen's
            // playlist instead. A different non-empty playlist on the service is left untouched.
            if (Radio251805.this.playlist != null && Radio251805.this.audioService != null) {
                servicePlaylist = Radio251805.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio251805.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio251805.this.playlist = servicePlaylist;
                        Radio251805.this.audioService.playerType = 3;
                        Radio251805.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio251805.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            // Points the list at the adopted instance, so rows are drawn from the
                            // object the service is using.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio251805.this.audioService.setPlaylist(Radio251805.this.playlist);
                    Radio251805.this.audioService.playerType = 3;
                    Radio251805.this.audioService.setAutoPlay(false);
                }
                // A row from the launching intent takes priority over resumeFromStart, and both
                // are cleared so a later reconnect does not replay them. Example: autoPlayTrack 4
                // plays row 4 and is then set back to -1.
                if (Radio251805.this.autoPlayTrack >= 0) {
                    Radio251805.this.playTrackAt(Radio251805.this.autoPlayTrack);
                    Radio251805.this.autoPlayTrack = -1;
                    Radio251805.this.resumeFromStart = false;
                } else if (Radio251805.this.resumeFromStart) {
                    Radio251805.this.playTrackAt(0);
                    Radio251805.this.resumeFromStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Radio251805.this.serviceConnected = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Marks the cache as bound, then calls switchCache and mergeCache with these two file
            // names, in this order, on every connect.
            Radio251805.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio251805.this.cacheBound = true;
            Radio251805.this.audioCacheService.switchCache("audio_cache.dat");
            Radio251805.this.audioCacheService.mergeCache("Radio251805_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The info holder is dropped together with the binding.
            Radio251805.this.cacheBound = false;
            Radio251805.this.cacheTask = null;
        }
    };
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Toggles the current-time view between VISIBLE and INVISIBLE. INVISIBLE keeps its
     * space, so the controls do not shift while blinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // setCurrentTimeText looks up the time view lazily, so ticks before that lookup do
            // nothing.
            if (Radio251805.this.currentTimeView != null) {
                // Visibility is applied before the flag flips, so consecutive ticks alternate
                // between shown and hidden; wherever the timer is stopped, the view is then forced
                // VISIBLE.
                Radio251805.this.currentTimeView.setVisibility(Radio251805.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio251805.this.blinkVisible = !Radio251805.this.blinkVisible;
            }
        }
    });
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then expands the item. It is saved and restored across recreation.
     */
    private boolean progressActionPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track resource arrays describe a playlist that must be expanded through the
     * playlist manager rather than built in place.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * Background color from onToolbarSwatchReady, applied to the controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TrackInfoHolder cacheTask;
    private Radio251805.AudioServiceReceiver audioServiceReceiver;
    private Radio251805.SetRingtoneReceiver setRingtoneReceiver;
    private Radio251805.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The trackInfo fields hold the contents of the track info dialog, id 2. onPrepareDialog reads
     * them and onSaveInstanceState stores them, so after recreation the dialog is rebuilt with the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog, id 3; onPrepareDialog starts
     * the fetch for it. When it comes back non-null from saved state, onCreate treats it as a
     * fetch still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml with a stream uri; volatile makes a write from any thread visible
     * to the reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onPrepareDialog fills the
     * dialog's views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * When true, playback starts at row 0 once the service connects or the adapter is set up, and
     * the flag is then cleared; onCreate resets it to false.
     */
    private boolean resumeFromStart;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved so the
     * title survives recreation.
     */
    private String statusText;
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Seeks reach the service only while it plays this screen's playlist; for any other
            // playlist the listener gets null.
            return isPlayingPlaylist() ? audioService : null;
        }
    };
    /**
     * Elapsed-time ticker: each run reads the service position, shows it, and reposts itself one
     * second later only while the service is playing, so it stops by itself at pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio251805.this.audioService != null) {
                int duration;
                // With a seek bar the position drives both the bar and the text and the next tick
                // is posted on the bar; without one only the text changes and the tick is posted
                // on the time view.
                if (Radio251805.this.seekBar != null) {
                    duration = Radio251805.this.audioService.getPosition();
                    if (duration != -1) {
                        Radio251805.this.seekBar.setProgress(duration);
                        Radio251805.this.setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        Radio251805.this.seekBar.setProgress(duration);
                        Radio251805.this.setCurrentTimeText("0:00");
                    }

                    if (Radio251805.this.audioService.isPlaying()) {
                        Radio251805.this.seekBar.postDelayed(Radio251805.this.progressRunnable, 1000L);
                    }

                } else {
                    duration = Radio251805.this.audioService.getPosition();
                    if (duration != -1) {
                        Radio251805.this.setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        Radio251805.this.setCurrentTimeText("0:00");
                    }

                    if (Radio251805.this.audioService.isPlaying()) {
                        Radio251805.this.currentTimeView.postDelayed(Radio251805.this.progressRunnable, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then whichever of album, year and artist are
     * present, in that order, inside parentheses separated by commas, then a space and the uri if
     * the item has a shareable uri. Example: title Song, no album, year 1999, artist X gives Song
     * (1999, X). The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String year = item.year;
                String shoutcast = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // Parentheses appear only when at least one of the three parts is non-empty, so a
                // bare title is used as it is.
                if (hasAlbum || hasYear || hasShoutcast) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }

                        if (hasShoutcast) {
                            text = text + ", " + shoutcast;
                        }
                    } else if (hasYear) {
                        text = text + year;
                        if (hasShoutcast) {
                            text = text + ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        text = text + shoutcast;
                    }

                    text = text + ")";
                }

                // Only items that report a shareable uri get it appended after the title part.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }

                nowPlayingText = text;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor uri, yields an empty string.
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, new Object[]{nowPlayingText}) : "";
    }

    /**
     * Last step before setting a sound: requestCode 1, 2 or 3 chooses ringtone, notification or
     * alarm, and ringtoneType carries the row index. Both are stored first because a permission
     * request returns later to onRequestPermissionsResult, which reads the stored row.
     */
    private void applySetRingtone(int requestCode, int ringtoneType) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        // Any result other than PERMISSION_GRANTED means external storage cannot be written yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user confirms first; only the positive button goes on to
            // the system request, and every other outcome clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio251805.this.permissionRequestCode = -1;
                                Radio251805.this.pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so the result comes back under 1,
                                // 2 or 3 and onRequestPermissionsResult picks the matching sound
                                // type.
                                ActivityCompat.requestPermissions(Radio251805.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio251805.this.permissionRequestCode);
                                break;
                            default:
                                Radio251805.this.permissionRequestCode = -1;
                                Radio251805.this.pendingRingtoneType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio251805.this.permissionRequestCode = -1;
                        Radio251805.this.pendingRingtoneType = -1;
                    }
                });
                // Returning here keeps the pending pair set until the dialog resolves.
                return;
            }

            // No rationale is needed, so the system dialog is shown directly and the pair stays
            // set until the result arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Permission already granted: the sound is set at once. Codes other than 1 to 3 set
            // nothing, and the pair is cleared either way.
            switch (requestCode) {
                case 1:
                    this.setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds, so 86400000 is 24 hours, and onCreate passes 0 when track info was showing or
     * pending. The outcome arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.action.LOAD", null, this, Radio251805_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251805_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Result step of the info fetch: it clears the task and pending item at once, then posts the
     * dialog work to the main-thread handler, where the progress dialog is removed before the
     * fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio251805.this.removeDialog(3);
                    // StreamInfo.empty() is compared by identity; the shared empty instance
                    // gets the same treatment as null.
                    if (info != null && info != StreamInfo.empty()) {
                        // With stream info and a non-empty song title, the title becomes the item
                        // title, a blank line and the song; otherwise the item title alone. The
                        // shoutcast text has five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate. A non-zero status counts as
                        // online.
                        String NEWLINE = System.getProperty("line.separator");
                        Radio251805.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + NEWLINE + NEWLINE + info.getSongTitle() : item.title;
                        Radio251805.this.trackInfoShoutcast = Radio251805.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE + Radio251805.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + NEWLINE + Radio251805.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + NEWLINE + Radio251805.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + NEWLINE + Radio251805.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Radio251805.this.trackInfoTitle = item.title;
                        Radio251805.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog; the description comes from the item.
                    Radio251805.this.trackInfoArtist = "";
                    Radio251805.this.trackInfoAlbum = "";
                    Radio251805.this.trackInfoYear = "";
                    Radio251805.this.trackInfoDescription = item.description;
                    // A new dialog opens at the top; only a dialog restored from saved state
                    // reuses a saved offset.
                    Radio251805.this.trackInfoScrollY = 0;
                    Radio251805.this.showingTrackInfo = true;

                    // Shown after every field is set, because onPrepareDialog reads them when the
                    // dialog is displayed.
                    showDialog(2);
                    Radio251805.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be a
     * different object, then commits it under PLAYLIST_MODE so getPlaylistMode returns it later. A
     * null or empty message shows no toast, which keeps the options menu items silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        // The service's playlist gets the mode even when it is not this screen's playlist.
        Playlist service = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (service != null) {
            service.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast shows.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: service, local playlist, then
     * REPEAT_MODE in preferences, which PlaylistManagerReceiver reads back into every loaded or
     * expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    // Hands the freshly loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens; with a service that has no playlist
        // yet, the new one is handed over without any index mapping.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not the screen's old one, the new playlist is
                // synced only if it is the same playlist; otherwise the service keeps playing its
                // own and is left alone.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept only if that row still holds the
                    // service's current item; otherwise the item is looked up in the new playlist,
                    // first with indexOf, then by uri. Example: the item now at row 5 gives 5; not
                    // found gives -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so rows can reflect whether
                // its track is playing.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Handed to the service with the same player type value 3 that this class sets
            // everywhere.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it; a null or empty name yields false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Radio251805.this.getString(R.string.Radio251805_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the name material.
        return themeChecker.isReachable(this, "material");
    }

    protected void onUserLeaveHint() {
    }

    /**
     * One listener serves both buttons, so callers tell them apart by which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause while playing, play otherwise. Playing counts
     * only when the service holds this screen's playlist, so playback of another playlist shows
     * the play button. Buttons are looked up lazily on first use.
     */
    private void updatePlayControls(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // The steps of showing a file's tags, called by TrackInfoReceiver and TrackInfoFallback.
    void hideTrackInfoProgress() {
        this.trackInfoTask = null;
    }

    void resetTrackInfoState() {
        this.pendingTrackItem = null;
    }

    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; onPrepareDialog fetches stream
     * info only then, and otherwise shows empty info at once. Example: lastBadHtml null with any
     * non-null uri gives true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Routes taps on the control buttons by view id; play, pause and stop need the bound service,
     * so taps before the connection do nothing.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play gives the service this screen's playlist and starts it at the
                    // playlist's current row, or row 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio251805");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local selection moves and the list is redrawn. With no playlist a toast says
                // so.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Builds the screen in order: the controls stub is inflated before the buttons are looked up,
     * the list is set up, saved state is restored, then the playlist is built or requested.
     * Playback state is not read here; that waits for the service binding made in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio251805_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio control layout, inflated before the button lookups
            // below.
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }

        // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
        // size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }

        // pendingInfo, later copied into trackInfo, records that a track info fetch was under way
        // when the state was saved.
        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                pendingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back on screen at once, before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            trackInfo = pendingInfo;
        } else {
            trackInfo = false;
        }

        Intent intent = this.getIntent();
        // Intent extras are read only on first creation, so recreation does not start automatic
        // playback a second time.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.resumeFromStart = false;
        // When no load is running, an expandable playlist is loaded through the manager with a
        // one-day maximum age, or 0 when a track info dialog was showing or pending. Otherwise the
        // playlist is built directly from the track resource arrays and the list is shown at once.
        if (!Radio251805_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio251805_track_types, R.array.Radio251805_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge = 86400000L;
                if (this.showingTrackInfo) {
                    maxAge = 0L;
                } else if (trackInfo) {
                    maxAge = 0L;
                }

                this.startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio251805/radio_playlist_33";
                builder = builder.addTracks(this, R.array.Radio251805_track_files, R.array.Radio251805_track_titles, R.array.Radio251805_track_descriptions, R.array.Radio251805_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                // The built playlist has an automatic source, the stored shuffle mode, repeat OFF
                // and this class as owner.
                this.playlist = builder.build();
                this.setupAdapter();
            }
        } else {
            // A load is already running, so the playlist arrives through PlaylistManagerReceiver
            // once onStart registers it. The flags are recomputed only on a fresh start; otherwise
            // they were restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio251805_track_types, R.array.Radio251805_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // While the manager is expanding, the refresh spinner is shown, or deferred until the
            // menu exists.
            if (Radio251805_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A content ad is loaded into its layout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // window is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColor take its color from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress dialog
     * shown while info is fetched. They are built once here and refilled in onPrepareDialog each
     * time they are shown.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
                // reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing clears showingTrackInfo, so onPrepareDialog and the
                                // saved state no longer treat the dialog as showing.
                                Radio251805.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio251805.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog dialogP = new ProgressDialog(this);
                dialogP.setMessage(this.getString(R.string.getting_track_info));
                dialogP.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the item;
                // when no task is running nothing happens.
                dialogP.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio251805.this.trackInfoTask != null) {
                            Radio251805.this.trackInfoTask.cancel(true);
                            Radio251805.this.trackInfoTask = null;
                            Radio251805.this.pendingTrackItem = null;
                            Radio251805.this.removeDialog(3);
                        }

                    }
                });
                return dialogP;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
     * dialog. The artist, album, year, shoutcast and description sections each have a heading, a
     * divider line and a text; all three are shown only when the text is non-empty and are set
     * GONE otherwise.
     */
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View contentView;
        TextView text_zone;
        View divider;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                text_zone = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text_zone != null) {
                    // An empty title falls back to track_has_no_title, so the title line is never
                    // blank.
                    text_zone.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                contentView = this.trackInfoView.findViewById(R.id.artist_heading);
                divider = this.trackInfoView.findViewById(R.id.artist_line);
                text_zone = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (contentView != null) {
                        contentView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text_zone != null) {
                        text_zone.setText(this.trackInfoArtist);
                        text_zone.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text_zone != null) {
                        text_zone.setVisibility(View.GONE);
                    }
                }

                contentView = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                text_zone = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (contentView != null) {
                        contentView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text_zone != null) {
                        text_zone.setText(this.trackInfoAlbum);
                        text_zone.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text_zone != null) {
                        text_zone.setVisibility(View.GONE);
                    }
                }

                contentView = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                text_zone = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (contentView != null) {
                        contentView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text_zone != null) {
                        text_zone.setText(this.trackInfoYear);
                        text_zone.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text_zone != null) {
                        text_zone.setVisibility(View.GONE);
                    }
                }

                contentView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text_zone = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (contentView != null) {
                        contentView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text_zone != null) {
                        text_zone.setText(this.trackInfoShoutcast);
                        text_zone.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text_zone != null) {
                        text_zone.setVisibility(View.GONE);
                    }
                }

                contentView = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                text_zone = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (contentView != null) {
                        contentView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text_zone != null) {
                        text_zone.setText(this.trackInfoDescription);
                        text_zone.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so it runs after the
                        // new text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio251805.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (text_zone != null) {
                        text_zone.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3 && this.pendingTrackItem != null) {
            final AudioItem pending = this.pendingTrackItem;
            if (pending.type.isLiveStream()) {
                if (this.isNewBadHtml(pending.uri)) {
                    this.pendingTrackItem = pending;
                    // TrackDownloadListener keeps a failed status page in lastBadHtml (so it is not
                    // requested again) and shows the info, or empty info after a failure.
                    StreamInfoTask streamTask = new StreamInfoTask(new TrackDownloadListener(this, pending));
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{pending.uri});
                } else {
                    // A stream whose page failed before gets empty info immediately, so the dialog
                    // shows only title and description.
                    this.showTrackInfo(pending, StreamInfo.empty());
                }
            } else {
                this.pendingTrackItem = pending;
                // TrackInfoReceiver shows the file's tags, or empty ones when it could not be read.
                TrackInfoCallback callback = new TrackInfoReceiver(this, pending);
                // Assets sit under the playlist folder, or the default audio folder when there is
                // no playlist; an empty folder leaves the name unprefixed. Example: folder audio
                // and file a.mp3 open audio/a.mp3.
                if (pending.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;

                    try {
                        String fileName = pending.uri;
                        String folder = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }

                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio251805.this.removeDialog(3);
                                    Radio251805.this.showToast(Radio251805.this.getString(R.string.error_opening_asset, new Object[]{pending.uri}));
                                }
                            });
                        }
                    }
                } else {
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[]{pending.uri});
                }
            }
        } else {
            // A progress dialog shown with nothing pending, as after recreation once a fetch had
            // finished, is removed by a posted call rather than during preparation.
            if (id == 3 && this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio251805.this.removeDialog(3);
                    }
                });
            }

        }
    }

    /**
     * Inflates the options menu, keeps or removes Share and Refresh according to the flags, and
     * stores the refresh item so showRefreshAction can expand it later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (this.shareInActionBar) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                // Share stays in the action bar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            // If a refresh began before the menu existed, its spinner is shown now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActionPending) {
                this.showRefreshAction();
            }
        } else {
            // Without a refresh need the stored item is dropped, so showRefreshAction only sets
            // progressActionPending.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * handled decides whether super.onOptionsItemSelected is also called: the shuffle items leave
     * it false, and the repeat items set it only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // No current-track navigation happens here; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so setupAdapter can scroll the
                // rebuilt list back to it.
                this.saveListPosition();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251805");
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text plus its current
                // item's shareable uri, else the local playlist's current item through
                // getNowPlayingText, else the station name. A title equal to no_track is skipped.
                // Example: with nothing available the text is listening_to with the station name.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    String track = null;
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        track = currentItem.uri;
                    }

                    if (track != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + track;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlaying = this.getNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                }

                Intent i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(i);
                handled = true;
                break;
            // Stop is sent to the service's stop action when bound and reported as handled either
            // way.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context menu dispatch: each item id is the row index set by onCreateContextMenu, and the
     * group id picks the action. Group 6 opens track info, 1 to 3 set sounds, 4 shares, and 11 to
     * 19 drive downloads, cache and playback; an item id of -1 or an unknown group goes to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            int group = item.getGroupId();
            Intent intent;
            if (group != 6) {
                switch (group) {
                    case 1:
                        // Ringtone, notification and alarm each need WRITE_SETTINGS first: if it
                        // is allowed the flow goes on in applySetRingtone, otherwise
                        // requestWriteSettings opens the system screen and onActivityResult
                        // resumes the flow.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.applySetRingtone(1, listIndex);
                            } else {
                                this.requestWriteSettings(1, listIndex);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.applySetRingtone(2, listIndex);
                            } else {
                                this.requestWriteSettings(2, listIndex);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.applySetRingtone(3, listIndex);
                            } else {
                                this.requestWriteSettings(3, listIndex);
                            }
                        }
                        break;
                    case 4:
                        // Shares one row's text built by getNowPlayingText, falling back to the
                        // station name; a row without an item or a missing playlist gives an error
                        // toast instead.
                        if (this.shareEnabled) {
                            intent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(listIndex);
                                if (audioItem != null) {
                                    String nowPlaying = this.getNowPlayingText(audioItem);
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                                } else {
                                    listIndex = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, listIndex, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                listIndex = R.string.error_no_playlist;
                                Toast.makeText(this, listIndex, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    default:
                        AudioItem audioItem;
                        switch (group) {
                            // Download then play: the play intent names this row, player type 3,
                            // the playlist id, the manager's action prefix and the title, and
                            // carries a pending intent that loads this screen's playlist file.
                            // Distinct RequestCodes.next values keep the two PendingIntents from
                            // matching one another.
                            case 11:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(listIndex);
                                    // Only downloadable tracks that are not live streams qualify.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        intent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", listIndex);
                                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio251805_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio251805_PlaylistManager.createLoadIntent(this, "Radio251805_playlist.json");
                                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                        if (pendingIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent starts it and carries the autoplay
                                            // pending intent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                            } else {
                                                intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
                                                this.startService(intent);
                                            }

                                            this.getEventName();
                                            this.getActivityTitleForAnalytics();
                                            Analytics.logEvent("Radio", "Play", "Radio251805");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Downloads without playing, either queued on the bound cache service
                            // or sent as an intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(listIndex);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(audioItem.uri);
                                        } else {
                                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                            this.startService(intent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling a download needs the bound cache service; without it
                                // nothing happens.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    audioItem = this.playlist.getItem(listIndex);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            default:
                                switch (group) {
                                    case 14:
                                    case 15:
                                        // Groups 14 and 15 both play the row, the same as a tap,
                                        // and log a play event.
                                        this.playTrackAt(listIndex);
                                        this.getEventName();
                                        this.getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Radio251805");
                                        break;
                                    case 16:
                                        // Pause and stop act only when the service holds this
                                        // playlist and the row is its current one; the service's
                                        // auto play is turned off first.
                                        if (this.audioService != null && this.playlist != null) {
                                            boolean tuned = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                            if (tuned && this.playlist.isCurrentIndex(listIndex)) {
                                                this.audioService.playerType = 3;
                                                this.audioService.setAutoPlay(false);
                                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                            }
                                        }
                                        break;
                                    case 17:
                                        if (this.audioService != null && this.playlist != null) {
                                            boolean tuned = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                            if (tuned && this.playlist.isCurrentIndex(listIndex)) {
                                                this.audioService.playerType = 3;
                                                this.audioService.setAutoPlay(false);
                                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                            }
                                        }
                                        break;
                                    case 18:
                                        // Resets a row's saved progress to 0, stopping playback
                                        // first when the row is the current one; the list is
                                        // redrawn when progress was reset.
                                        if (this.audioService != null && this.playlist != null) {
                                            boolean tuned = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                                            boolean refresh = false;
                                            if (tuned && this.playlist.isCurrentIndex(listIndex)) {
                                                this.audioService.playerType = 3;
                                                this.audioService.setAutoPlay(false);
                                                this.audioService.stopPlayback();
                                                if (this.audioCacheService != null) {
                                                    this.audioCacheService.setProgress(this.playlist.getUri(listIndex), 0);
                                                }
                                                refresh = true;
                                            } else if (this.audioCacheService != null) {
                                                this.audioCacheService.setProgress(this.playlist.getUri(listIndex), 0);
                                                refresh = true;
                                            }

                                            if (refresh) {
                                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                                if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                        break;
                                    case 19:
                                        if (this.playlist != null) {
                                            // Deletes a row's cached file directly when the cache
                                            // service is bound, else through a DELETE intent.
                                            audioItem = this.playlist.getItem(listIndex);
                                            if (audioItem != null) {
                                                if (this.audioCacheService != null) {
                                                    this.audioCacheService.delete(audioItem.uri);
                                                } else {
                                                    intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                                    this.startService(intent);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        return super.onContextItemSelected(item);
                                }
                        }
                }
            } else if (this.playlist != null) {
                // Track info: the item becomes pending and showDialog(3) makes onPrepareDialog
                // start the fetch.
                AudioItem selectedItem = this.playlist.getItem(listIndex);
                if (selectedItem != null) {
                    this.pendingTrackItem = selectedItem;
                    this.showDialog(3);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings.
     * The grant is re-checked with canWriteSettings rather than read from resultCode; if it is
     * allowed and a request is pending the flow continues in applySetRingtone, otherwise the
     * pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.applySetRingtone(this.permissionRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done,
     * then refreshes the now-playing display. onStop undoes each step, so binding and registration
     * stay balanced over start and stop cycles.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // serviceBinding is set before bindService, so a second onStart does not bind again while
        // the connection is still pending; BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's return value, so it is true once the bind is
            // accepted, before onServiceConnected runs.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        IntentFilter filter;
        // AudioServiceReceiver gets state, now-playing text, position, track change and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio251805.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio251805.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // PlaylistManagerReceiver gets the loaded, not loaded, saved, expanded and error
        // broadcasts for this screen's playlist actions.
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio251805.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes now in case the service connection is already up.
        this.updateNowPlaying();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
        // On every pause the first fully visible row is stored, together with the playlist's state
        // and current row when a playlist exists.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    public void onStop() {
        super.onStop();
        // An expandable playlist is saved back through the manager unless a save is already
        // running.
        if (this.playlistExpandable && !Radio251805_PlaylistManager.isSaving(this)) {
            this.savePlaylistToManager();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds a completed or pending connection; the flags are reset for the next onStart.
        if (this.serviceConnected || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        // The time view is forced visible so a stopped blink does not leave it hidden, and the
        // ticker is removed from it.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }

        // Dropping trackTitleView makes the next updateNowPlaying set the title again, since it
        // sets the title only while that view is unset.
        this.trackTitleView = null;
        this.seekBar = null;
        // The refresh spinner collapses and any deferred spinner is forgotten.
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its result is not applied after the activity is destroyed.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * grantResults can be empty when the request is interrupted, hence
     * the length check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones applySetRingtone used; only a granted first result sets the
        // sound, for the row held in pendingRingtoneType. Other codes go to super, and the pending
        // pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist follows the manager's status: EXPANDED
        // expands again, SAVED reloads with a one-day maximum age, and any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio251805_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }

    }

    /**
     * bgColor -1 leaves the controls bar color unchanged; accentColor is passed on, where -1 falls
     * back to the toolbar theme color.
     */
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }

        }
        this.applyToolbarColor(accentColor);
    }

    /**
     * Writes the keys onCreate reads; the info dialog's scroll offset is taken live from its
     * scroll view, and only while the dialog is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressActionPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            this.getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio251805");
        }

    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Items are added only for a valid row, and the row index is stored as each item id so
        // onContextItemSelected can read it back. Track info, group 6, appears only when the row
        // has an item, and the ringtone item also needs a phone.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * textColor -1 takes the text color from the toolbar theme, left unchanged if that theme
     * attribute is missing; any other value is used as given. The accent is derived from the same
     * theme. Play, pause and stop icons are tinted with SRC_IN, and the title and time texts take
     * the same color.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.themeColor = textColor;
        }

        this.accentColor = this.themeColor;
        int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarId);
            this.accentColor = ThemeUtils.getAccentColor(toolbarTheme, this.themeColor);
        }

        ImageView btn = (ImageView) this.findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) this.findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        btn = (ImageView) this.findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void setRingtone(int listIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and a phone for the ringtone type; each failure shows its own toast. Passing all
        // of them starts SetRingtoneService with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(listIndex) ? this.playlist.getItem(listIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    private String getRingtoneLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to labels, and any other value throws
        // IllegalArgumentException; every caller in this class passes one of the three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }


    /**
     * Selects the row locally even without a service, then, when the adapter yields an item and
     * the service is bound, hands over the playlist and starts the row; auto play is turned off
     * before the play intent.
     */
    private void playTrackAt(int listIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", listIndex);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlaying set the new title.
            this.trackTitleView = null;
            // If the connection is not up, the play intent itself is bound, and onServiceConnected
            // refreshes the display when the connection arrives.
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it to the
     * JSON file. A shell playlist with the name, modes and owner is handed over first through the
     * static setter, and the refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio251805_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio251805/radio_playlist_33";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio251805_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251805_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251805_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251805_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251805_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251805_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then restores
     * the scroll position. Pending automatic playback starts only when the service is stopped, or
     * paused on a different playlist. Example: autoPlayTrack 2 with the service paused on this
     * playlist does not play, yet autoPlayTrack is still reset to -1.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio251805);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean equalPlaylists;
                if (this.autoPlayTrack >= 0) {
                    equalPlaylists = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !equalPlaylists) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.resumeFromStart) {
                    equalPlaylists = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !equalPlaylists) {
                        this.playTrackAt(0);
                    }
                } else {
                    // With nothing pending, return without touching resumeFromStart.
                    return;
                }

                this.resumeFromStart = false;
            }
        }

    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // per-activity file that stores the list position.
        return this.getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins, then the local playlist's, then the service's, then SEQUENTIAL;
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String stored = this.getPrefs().getString("PLAYLIST_MODE", null);
        if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences written by saveListPosition; with no saved value the
        // list scrolls to row 0.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible; position 0 is stored then.
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstItem);
                    // Playback state and current row are stored only when a playlist exists.
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * Central guard: true only when the service is bound and holds the same playlist as this
     * screen, so the service's state belongs to this list.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older versions the permission is granted
        // at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending pair and asks the user before opening the system write-settings screen
     * for this package; the answer comes back to onActivityResult under code 50. The negative
     * button, any other button and a cancel clear the pair.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio251805.this.permissionRequestCode = -1;
                        Radio251805.this.pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        Radio251805.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio251805.this.permissionRequestCode = -1;
                        Radio251805.this.pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio251805.this.permissionRequestCode = -1;
                Radio251805.this.pendingRingtoneType = -1;
            }
        });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage gives
        // false.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressActionPending
     * is set so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean updateFailed = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            updateFailed = false;
        }

        this.progressActionPending = updateFailed;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressActionPending = false;
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text is kept even when the view is
        // not available yet.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Refreshes the display only while the service holds this playlist. The title is set only if
     * the title view has not been looked up yet, so clearing trackTitleView forces a refresh. The
     * ticker is removed before it is reposted, so the time view never queues two copies.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                int currentPos;
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                currentPos = this.audioService.getPosition();
                if (currentPos != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayControls(this.audioService.isPlaying());
        }

    }

    /**
     * Hands the current playlist to the manager through its static setter before the SAVE intent
     * is sent.
     */
    private void savePlaylistToManager() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.action.SAVE", null, this, Radio251805_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251805_playlist.json");
        Radio251805_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private boolean hasPhoneService() {
        // phone is the value of Context.TELEPHONY_SERVICE; PHONE_TYPE_NONE marks a device without
        // telephony.
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager is treated as having a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED take the manager's current playlist, sync
     * it to the service and show it; LOADED also saves it back and restarts blinking if paused,
     * while EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources, SAVED
     * is ignored, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            boolean bindToService;
            Playlist.RepeatMode nextRepeatMode;
            Playlist.ShuffleMode nextShuffleMode;
            Playlist newPlaylist;
            if ("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tests the service against the
                // screen's old playlist: true when the service has none or has the same one.
                bindToService = Radio251805.this.audioService != null && (Radio251805.this.audioService.getPlaylist() == null || Radio251805.this.audioService.getPlaylist().isSamePlaylist(Radio251805.this.playlist));
                // A stored repeat name that is not a RepeatMode makes valueOf throw; with nothing
                // stored the mode is OFF.
                nextRepeatMode = Playlist.RepeatMode.valueOf(Radio251805.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                nextShuffleMode = Radio251805.this.getPlaylistMode();
                newPlaylist = Radio251805_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen as it was.
                if (newPlaylist != null) {
                    Radio251805.this.playlist = newPlaylist;
                    // Every loaded or expanded playlist gets the saved repeat mode, else OFF, and
                    // the shuffle mode from getPlaylistMode, whatever was stored with it.
                    Radio251805.this.playlist.repeatMode = nextRepeatMode;
                    Radio251805.this.playlist.shuffleMode = nextShuffleMode;
                    Radio251805.this.syncServicePlaylist(Radio251805.this.playlist);
                    Radio251805.this.setupAdapter();
                    Radio251805.this.savePlaylistToManager();
                    if (bindToService) {
                        Radio251805.this.audioService.setPlaylist(Radio251805.this.playlist);
                        Radio251805.this.audioService.playerType = 3;
                    }

                    Radio251805.this.updateNowPlaying();
                    if (Radio251805.this.audioService != null && Radio251805.this.isPlayingPlaylist() && Radio251805.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio251805.this.blinkTimer != null) {
                            Radio251805.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio251805.this.expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                bindToService = Radio251805.this.audioService != null && (Radio251805.this.audioService.getPlaylist() == null || Radio251805.this.audioService.getPlaylist().isSamePlaylist(Radio251805.this.playlist));
                nextRepeatMode = Playlist.RepeatMode.valueOf(Radio251805.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                nextShuffleMode = Radio251805.this.getPlaylistMode();
                newPlaylist = Radio251805_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio251805.this.playlist = newPlaylist;
                    Radio251805.this.playlist.repeatMode = nextRepeatMode;
                    Radio251805.this.playlist.shuffleMode = nextShuffleMode;
                    Radio251805.this.syncServicePlaylist(Radio251805.this.playlist);
                    Radio251805.this.setupAdapter();
                    if (bindToService) {
                        Radio251805.this.audioService.setPlaylist(Radio251805.this.playlist);
                        Radio251805.this.audioService.playerType = 3;
                    }
                }

                Radio251805.this.hideRefreshAction();
            } else if (!"com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                String statusStr;
                if ("com.mivorio.dev513556.app519050.Radio251805.PlaylistManager.broadcast.ERROR".equals(action)) {
                    statusStr = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        // A status name that is not in PlaylistStatus makes valueOf throw.
                        status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Radio251805.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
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
     * Reconciles the cache service's records with files on disk, the network and playback on a
     * background thread, and reports whether any record changed; onPostExecute redraws the list
     * when that is true.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio251805 activity;

        @Override
        protected final Object doInBackground(Object... o) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean networkUp = NetworkState.isConnected();
                AudioItem current;
                int n;
                AudioItem item;
                String url;
                boolean currentTrack;
                CacheItem cached;
                // With the audio service each row also gets queue and playback-state handling;
                // tuned tells whether the service plays this playlist, and current is its item or
                // an empty item.
                if (this.activity.audioService != null) {
                    boolean tuned = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    current = tuned ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    n = this.activity.playlist.size();
                    // The loop checks isCancelled before each row, so cancelling in onStop ends it
                    // early.
                    for (int ix = 0; ix < n && !this.isCancelled(); ++ix) {
                        item = this.activity.playlist.getItem(ix);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        currentTrack = item.matches(current);
                        if (this.activity.audioCacheService.contains(url)) {
                            cached = this.activity.audioCacheService.getCacheItem(url);
                            // A cached record stays cached only on Wi-Fi with its file present. A
                            // DOWNLOADED record becomes cached under the same conditions and
                            // otherwise falls back to NONE.
                            if (cached.cached) {
                                if (!(onWifi && this.activity.isCachedFileAvailable(cached.fileName))) {
                                    this.activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && this.activity.isCachedFileAvailable(cached.fileName)) {
                                    this.activity.audioCacheService.setCached(url, true);
                                } else {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState curState = cached.state;
                            // A queued row is queued again when the network is up, if it is
                            // downloadable and not live. A PLAYING or STREAMING record on any row
                            // other than the service's current one in this playlist becomes
                            // STOPPED.
                            if (networkUp && curState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) && (!tuned || !currentTrack)) {
                                this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Only the service's current row of this playlist goes on: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and no change in any other
                        // state.
                        if (!tuned || !currentTrack) {
                            continue;
                        }

                        AudioCacheService acs;
                        CacheItem.CacheState newState;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                acs = this.activity.audioCacheService;
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                acs = this.activity.audioCacheService;
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            if (!this.activity.audioService.isPaused()) {
                                continue;
                            }
                            acs = this.activity.audioCacheService;
                            newState = CacheItem.CacheState.PAUSED;
                        }

                        acs.setState(url, newState);
                        changed = true;
                    }
                } else {
                    // Without the audio service only the cached and DOWNLOADED reconciliation
                    // runs.
                    n = this.activity.playlist.size();
                    for (int ix = 0; ix < n && !this.isCancelled(); ++ix) {
                        item = this.activity.playlist.getItem(ix);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        if (this.activity.audioCacheService.contains(url)) {
                            cached = this.activity.audioCacheService.getCacheItem(url);
                            if (cached.cached) {
                                if (onWifi && this.activity.isCachedFileAvailable(cached.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setCached(url, false);
                            } else {
                                if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (onWifi && this.activity.isCachedFileAvailable(cached.fileName)) {
                                    this.activity.audioCacheService.setCached(url, true);
                                } else {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService acs = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and something changed.
            Boolean statusChanged = (Boolean) result;
            if (!this.isCancelled() && statusChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, ignoring every broadcast while the
     * service holds another playlist; after each state change the list is redrawn so row state
     * follows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio251805.this.isPlayingPlaylist()) {
                String statusStr;
                int n;
                String newTitle;
                RecyclerView.Adapter adapter;
                if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                    statusStr = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                    // An unknown state name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusStr);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the bar and time to zero.
                        case Preparing:
                            if (Radio251805.this.audioService != null) {
                                Radio251805.this.setTrackTitle(Radio251805.this.audioService.getNowPlayingText());
                            }

                            Radio251805.this.updatePlayControls(true);
                            if (Radio251805.this.blinkTimer != null && Radio251805.this.currentTimeView != null) {
                                Radio251805.this.blinkTimer.stop();
                                Radio251805.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio251805.this.seekBar != null) {
                                Radio251805.this.seekBar.setProgress(0);
                            }

                            Radio251805.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing goes through updateNowPlaying, which also restarts the
                            // ticker.
                            Radio251805.this.updateNowPlaying();
                            Radio251805.this.updatePlayControls(true);
                            if (Radio251805.this.blinkTimer != null && Radio251805.this.currentTimeView != null) {
                                Radio251805.this.blinkTimer.stop();
                                Radio251805.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the time blinking.
                            Radio251805.this.updatePlayControls(false);
                            if (Radio251805.this.blinkTimer != null) {
                                Radio251805.this.blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // Stopped resets bar and time, shows play, stops blinking and blanks
                            // the title unless it is the no_track text.
                            if (Radio251805.this.seekBar == null) {
                                Radio251805.this.seekBar = (SeekBar) Radio251805.this.findViewById(R.id.seekbar);
                            }

                            if (Radio251805.this.seekBar != null) {
                                Radio251805.this.seekBar.setProgress(0);
                            }

                            Radio251805.this.setCurrentTimeText("0:00");
                            Radio251805.this.updatePlayControls(false);
                            if (Radio251805.this.blinkTimer != null && Radio251805.this.currentTimeView != null) {
                                Radio251805.this.blinkTimer.stop();
                                Radio251805.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio251805.this.statusText != null && !Radio251805.this.statusText.equals(Radio251805.this.getString(R.string.no_track))) {
                                newTitle = "";
                                Radio251805.this.setTrackTitle(newTitle);
                            }
                            break;
                        default:
                            break;
                    }

                    adapter = Radio251805.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position broadcast updates the bar and text directly; without a seek bar
                    // only the text changes.
                    if (Radio251805.this.seekBar != null) {
                        n = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                        Radio251805.this.seekBar.setProgress(n);
                        Radio251805.this.setCurrentTimeText(TimeFormatter.format(n));
                    } else {
                        n = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                        Radio251805.this.setCurrentTimeText(TimeFormatter.format(n));
                    }
                } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track; a non-empty one is blanked while the service
                    // is stopped and the shown title is not no_track, matching the Stopped case.
                    // Example: stopped, shown title Song, new text Other gives an empty title.
                    newTitle = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                    if (newTitle != null && newTitle.length() != 0) {
                        if (Radio251805.this.audioService != null && Radio251805.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio251805.this.statusText != null && !Radio251805.this.statusText.equals(Radio251805.this.getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    } else {
                        newTitle = Radio251805.this.getString(R.string.no_track);
                    }

                    Radio251805.this.setTrackTitle(newTitle);
                } else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                    // An error broadcast puts its message in the title line when one is present.
                    if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                        statusStr = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                        if (statusStr != null) {
                            Radio251805.this.setTrackTitle(statusStr);
                        }
                    }
                }
            }

        }
    }
}
