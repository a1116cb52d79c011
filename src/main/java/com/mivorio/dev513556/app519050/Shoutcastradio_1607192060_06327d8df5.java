/*
 * Runs one radio station list screen: it shows a playlist of stations in a RecyclerView, drives a
 * bound AudioService through start intents, and mirrors download and cache state from a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when those
 * arrays need expanding, loaded or expanded by the screen's PlaylistManager service. That result
 * arrives as a local broadcast to PlaylistManagerReceiver and is then handed to the list and to
 * the audio service. onStart binds both services and registers three receivers, and onStop saves,
 * cancels, unbinds and unregisters them, so the receivers and the cache service reference are live
 * only between those calls. Track details take a two-dialog path: a context-menu choice opens a
 * progress dialog whose preparation starts a background fetch, and the fetch result fills the
 * fields that the details dialog shows.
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

import com.mivorio.dev513556.app519050.CacheItem.CacheState;
import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause and stop buttons, and its own
 * row-click and context-menu listener for the PlaylistAdapter. Row clicks arrive as plain indexes
 * into the playlist. Context-menu choices come back with the track index as the item id and the
 * action as the group id, which onContextItemSelected decodes.
 */
public class Shoutcastradio_1607192060_06327d8df5 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the details dialog's scroll view. onSaveInstanceState stores it
     * and onCreate reads it back, onPrepareDialog applies it after layout, and loading new details
     * resets it to 0 so a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Background
     * track-info callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler;
    /**
     * The item whose details are being fetched. While it is non-null, onSaveInstanceState stores
     * it as a parcelable, and onCreate then treats the details dialog as showing when it picks the
     * playlist's maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * Each receiver field is non-null only while that receiver is registered with the
     * LocalBroadcastManager; onStart creates and registers it, and onStop unregisters it and
     * clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * refer to the service after onStop has unbound. Most callers check it for null first because
     * binding completes later than onCreate and onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The running details fetch (stream, asset or remote). The progress dialog's cancel listener
     * and onDestroy cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A fresh task is started on each cache-service connection and cancelled in onStop, so no more
     * than one run is tied to a binding.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        @Override
        AudioService getAudioService() {
            // Returns null unless the service is currently holding this screen's playlist, so a
            // drag on this bar is not applied to playback that another playlist started.
            return isPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", re-applied in onCreate, and compared with the no_track string by the
     * receivers before they blank the title.
     */
    private String statusText;
    private TrackInfoHolder cacheSession;
    private Playlist playlist;
    /**
     * Station index used by StationNames for the share text fallback; -1 until onCreate looks it
     * up.
     */
    int defaultIndex;
    /**
     * The request code and track index held across a permission round trip. The code is the
     * context-menu group (1 ringtone, 2 notification sound, 3 alarm sound). Both are reset to -1
     * when the flow ends, whether the permission was granted or refused.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is true from the
     * bindService call onward. Together they keep onStart from binding twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheServiceBound;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * True when the track resource arrays need expanding by PlaylistManager. It decides whether
     * onCreate loads a saved JSON file or builds the list directly, and whether onStop and
     * onRestart involve the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay requests are consumed once. autoPlayIndex comes from the launch intent's
     * "AutoPlayTrack" extra; autoPlayPending asks for track 0. Whichever of onServiceConnected or
     * refreshList first has both a playlist and a service plays the track and resets them.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * These flags decide which entries onCreateOptionsMenu and onCreateContextMenu add and whether
     * the matching actions run; the constructor enables only sharing.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private int toolbarColor;
    private int accentColor;
    private int swatchColor;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean configChanging;
    /**
     * Toggles the current-time label while playback is paused. It is started on Paused and stopped
     * on Preparing, Playing, Stopped and in onStop, where the label is forced visible again.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible;
    private View trackInfoView;
    /**
     * A stream URI that isNewBadHtml compares with. While a live item's URI equals it, opening the
     * progress dialog skips the network fetch and shows empty stream details at once. It is saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from the moment details are ready until the details dialog's OK button or cancel clears
     * it; onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Text for the details dialog rows, written by setTrackInfoText and saved and restored one key
     * each, so a recreated dialog shows the same content without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Progress loop body; it reschedules itself through a view's postDelayed while playback runs.
     */
    private Runnable progressUpdater;
    private int lastRotation;
    private static boolean firstRun = true;

    public Shoutcastradio_1607192060_06327d8df5() {
        this.handler = new Handler();
        this.defaultIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start at the same fixed value and keep it until applyThemeColor replaces
        // toolbarColor from the theme or the toolbar swatch.
        this.toolbarColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
        // -1 is the "no request" value shared by the index, request and rotation fields, and each
        // reader checks for it before use.
        this.autoPlayIndex = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // audioService may end up null here; each later step below checks it before use.
                Shoutcastradio_1607192060_06327d8df5.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Shoutcastradio_1607192060_06327d8df5.this.serviceBound = true;
                Shoutcastradio_1607192060_06327d8df5.this.updatePlaybackUi();
                // Reflects a pause that began while the screen was away, by starting the blink as
                // soon as the service is known.
                if (Shoutcastradio_1607192060_06327d8df5.this.audioService != null && Shoutcastradio_1607192060_06327d8df5.this.isPlaylistPlaying()) {
                    if (Shoutcastradio_1607192060_06327d8df5.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Shoutcastradio_1607192060_06327d8df5.this.blinker != null) {
                            Shoutcastradio_1607192060_06327d8df5.this.blinker.start();
                        }
                    }
                }
                // With no playlist yet (it is still being loaded by PlaylistManager),
                // reconciliation and autoplay wait for refreshList, which runs when the playlist
                // broadcast arrives.
                if (Shoutcastradio_1607192060_06327d8df5.this.playlist == null || Shoutcastradio_1607192060_06327d8df5.this.audioService == null) {
                    return;
                }
                Playlist v = Shoutcastradio_1607192060_06327d8df5.this.audioService.getPlaylist();
                // If the service holds a non-empty playlist with the same identity, the service's
                // object replaces ours, so the list shows the service's current index and state.
                // An empty service gets our playlist instead. A different non-empty playlist is
                // left in place here; a later playTrack still hands ours over.
                if (v != null && v.size() != 0) {
                    if (Shoutcastradio_1607192060_06327d8df5.this.playlist.isSamePlaylist(v)) {
                        Shoutcastradio_1607192060_06327d8df5.this.playlist = v;
                        Shoutcastradio_1607192060_06327d8df5.this.audioService.playerType = 3;
                        Shoutcastradio_1607192060_06327d8df5.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Shoutcastradio_1607192060_06327d8df5.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(v);
                        }
                    }
                } else {
                    Shoutcastradio_1607192060_06327d8df5.this.audioService.setPlaylist(Shoutcastradio_1607192060_06327d8df5.this.playlist);
                    Shoutcastradio_1607192060_06327d8df5.this.audioService.playerType = 3;
                    Shoutcastradio_1607192060_06327d8df5.this.audioService.setAutoPlay(false);
                }
                // An explicit index from the launch intent wins over the generic request for track
                // 0, and both requests are cleared once played.
                if (Shoutcastradio_1607192060_06327d8df5.this.autoPlayIndex >= 0) {
                    Shoutcastradio_1607192060_06327d8df5.this.playTrack(Shoutcastradio_1607192060_06327d8df5.this.autoPlayIndex);
                    Shoutcastradio_1607192060_06327d8df5.this.autoPlayIndex = -1;
                    Shoutcastradio_1607192060_06327d8df5.this.autoPlayPending = false;
                } else {
                    if (!Shoutcastradio_1607192060_06327d8df5.this.autoPlayPending) {
                        return;
                    }
                    Shoutcastradio_1607192060_06327d8df5.this.playTrack(0);
                    Shoutcastradio_1607192060_06327d8df5.this.autoPlayPending = false;
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Shoutcastradio_1607192060_06327d8df5.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Shoutcastradio_1607192060_06327d8df5.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Shoutcastradio_1607192060_06327d8df5.this.cacheServiceBound = true;
                // The shared cache file is selected first and this screen's own file is merged
                // after it. The sync task starts only after both calls, so its run follows the
                // switch and merge.
                Shoutcastradio_1607192060_06327d8df5.this.audioCacheService.switchCache("audio_cache.dat");
                Shoutcastradio_1607192060_06327d8df5.this.audioCacheService.mergeCache("Shoutcastradio_1607192060_06327d8df5_cache.dat");
                Shoutcastradio_1607192060_06327d8df5.this.cacheSyncTask = new CacheSyncTask();
                // The task reads the playlist and both services through this field, so it must be
                // set before execute.
                Shoutcastradio_1607192060_06327d8df5.this.cacheSyncTask.activity = Shoutcastradio_1607192060_06327d8df5.this;
                Shoutcastradio_1607192060_06327d8df5.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Shoutcastradio_1607192060_06327d8df5.this.cacheServiceBound = false;
                // cacheSession is cleared on disconnect; audioCacheService itself stays set until
                // onStop.
                Shoutcastradio_1607192060_06327d8df5.this.cacheSession = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Shoutcastradio_1607192060_06327d8df5.this.currentTimeView != null) {
                    // The label is set from the flag's current value and the flag is flipped
                    // afterwards, so the first tick after start (flag false) hides the label and
                    // the next tick shows it.
                    if (Shoutcastradio_1607192060_06327d8df5.this.blinkVisible) {
                        Shoutcastradio_1607192060_06327d8df5.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Shoutcastradio_1607192060_06327d8df5.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Shoutcastradio_1607192060_06327d8df5.this.blinkVisible = !Shoutcastradio_1607192060_06327d8df5.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Shoutcastradio_1607192060_06327d8df5.this.audioService != null) {
                    if (Shoutcastradio_1607192060_06327d8df5.this.seekBar != null) {
                        int position = Shoutcastradio_1607192060_06327d8df5.this.audioService.getPosition();
                        // getPosition returns -1 when there is no position. The bar then receives
                        // -1, which ProgressBar clamps to its minimum, and the label reads "0:00".
                        if (position != -1) {
                            Shoutcastradio_1607192060_06327d8df5.this.seekBar.setProgress(position);
                            Shoutcastradio_1607192060_06327d8df5.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Shoutcastradio_1607192060_06327d8df5.this.seekBar.setProgress(position);
                            Shoutcastradio_1607192060_06327d8df5.this.setCurrentTime("0:00");
                        }

                        // Rescheduling happens only while playing, so the loop ends by itself
                        // after pause or stop; updatePlaybackUi restarts it when playback resumes.
                        if (Shoutcastradio_1607192060_06327d8df5.this.audioService.isPlaying()) {
                            Shoutcastradio_1607192060_06327d8df5.this.seekBar.postDelayed(Shoutcastradio_1607192060_06327d8df5.this.progressUpdater, 1000L);
                        }
                    } else {
                        int position = Shoutcastradio_1607192060_06327d8df5.this.audioService.getPosition();
                        if (position != -1) {
                            Shoutcastradio_1607192060_06327d8df5.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Shoutcastradio_1607192060_06327d8df5.this.setCurrentTime("0:00");
                        }

                        if (Shoutcastradio_1607192060_06327d8df5.this.audioService.isPlaying()) {
                            Shoutcastradio_1607192060_06327d8df5.this.currentTimeView.postDelayed(Shoutcastradio_1607192060_06327d8df5.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the string that Environment reports for mounted external storage; any
        // other state, including read-only, counts as not mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share/now-playing line. Title T with album A, artist R and year Y gives "T (A, R,
     * Y)"; with only an artist it gives "T (R)". URL items get " " plus the URI appended. Without
     * a title, the URI alone is used, or "". A non-empty result is wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            label = audioItem.title;
            if (label != null && label.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String yearString = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                // Brackets are added only when at least one of album, artist or year is present.
                // With no album, artist "X" and year "1999", title "T" becomes "T (X, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    label = label + " (";
                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }

                        if (hasYear) {
                            label = label + ", " + yearString;
                        }
                    } else if (hasArtist) {
                        label = label + artist;
                        if (hasYear) {
                            label = label + ", " + yearString;
                        }
                    } else if (hasYear) {
                        label = label + yearString;
                    }

                    label = label + ")";
                }

                // A shareable URI is appended after a space, or stands alone if the label were
                // empty.
                if (audioItem.hasShareableUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + audioItem.uri;
                }
            } else {
                // An untitled item falls back to its URI, and a null or empty URI gives "".
                label = audioItem.uri;
                if (label != null && label.length() > 0) {
                    label = audioItem.uri;
                } else {
                    label = "";
                }
            }
        }

        // An empty label stays empty rather than being formatted, so callers can detect it and
        // fall back to the station name.
        if (label.length() > 0) {
            label = getString(R.string.listening_to, label);
        }
        return label;
    }

    private static String getRadioEventName() {
        // Lower-cases the fixed word and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void applyThemeColor(int color) {
        // -1 means "take the colour from the toolbar theme". If the theme attribute is missing,
        // toolbarColor keeps its previous value; any other colour is used as given.
        if (color == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }

        // The accent defaults to the toolbar colour and is replaced by the theme's accent when the
        // toolbar theme exists; the toolbar colour is passed as that lookup's fallback.
        this.accentColor = this.toolbarColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.toolbarColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colour while keeping its shape, so play, pause and stop
            // take the toolbar colour.
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Maps a ringtone type to its label for error toasts. Only 1, 2 and 4 are accepted and any
     * other value throws, so callers translate context-menu group 3 to type 4 before calling.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void setAsRingtone(int trackIndex, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and for type 1 a phone radio. The first failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist's
                        // audio folder and the type; its outcome comes back as a local broadcast
                        // to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    private void playTrack(int trackIndex) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            // The local cursor moves first, so the list highlights the chosen row even when no
            // service is available to play it.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }

        if (audioItem != null && this.audioService != null) {
            // The service gets our playlist and player type before the play intent, so the
            // TRACK_INDEX extra refers to this list's order.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service alive independently of the binding, so playback
            // continues after onStop unbinds.
            this.startService(intent);
            // Clearing the cached view makes the next updatePlaybackUi re-read the service's
            // now-playing text; that method only sets the title when this field is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // The same intent is reused for binding; onServiceConnected then refreshes the UI
                // and reconciles playlists.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void expandPlaylist() {
        // The intent uses the application context, so it does not hold on to this activity.
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Shoutcastradio_1607192060_06327d8df5_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.name = "Shoutcastradio_1607192060_06327d8df5/radio_playlist_59";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = this.getShuffleMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.ownerClassName = this.getClass().getName();
        // The descriptor is published through the manager's static holder before the EXPAND intent
        // is sent. The expanded result comes back as a PLAYLIST_EXPANDED broadcast, and
        // SAVE_AFTER_EXPANDING makes the manager write it to the JSON file.
        Shoutcastradio_1607192060_06327d8df5_PlaylistManager.setCurrentPlaylist(b.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1607192060_06327d8df5_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1607192060_06327d8df5_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1607192060_06327d8df5_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1607192060_06327d8df5_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607192060_06327d8df5_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Spins the refresh action now, or marks it pending when the menu does not exist yet.
        this.showRefreshAction();
    }

    /**
     * Asks the manager to read the saved JSON no older than the given age. Success arrives as
     * PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long freshnessAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.action.LOAD", (Uri) null, this, Shoutcastradio_1607192060_06327d8df5_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607192060_06327d8df5_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessAgeMilliSecs);
        this.startService(intent);
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded before the view lookup, so it survives even when the controls
        // layout is missing.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        // A null TelephonyManager is counted as having a phone; only an explicit PHONE_TYPE_NONE
        // reports no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlaybackUi() {
        // Does nothing while the service is absent or holds another playlist, so this screen does
        // not show another screen's progress.
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is taken from the service only when the view reference was cleared
                // (after onStop or playTrack); otherwise broadcasts keep it up to date.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }

                this.setCurrentTime(timeText);
                if (this.audioService.isPlaying()) {
                    if (this.currentTimeView != null) {
                        // Removing before posting keeps a single progress chain even when this
                        // method runs several times.
                        this.currentTimeView.removeCallbacks(this.progressUpdater);
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            } else {
                this.setCurrentTime("0:00");
            }

            this.updatePlayPause(this.audioService.isPlaying());
        }

    }

    private void updatePlayPause(boolean isPlaying) {
        // Even while the service plays, another playlist's playback leaves the play button showing
        // here.
        boolean isPlayingTrack = isPlaying && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingTrack) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingTrack) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isPlaylistPlaying() {
        // Means "the service holds this playlist", not "audio is playing": it is also true while
        // that playlist is paused or stopped.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * May be called from a background task's callback. The task and item are cleared at once so
     * that onSaveInstanceState does not store a request that has already finished. The dialog work
     * is posted to the main thread.
     */
    // The steps of showing track info that Shoutcastradio_1607192060_06327d8df5_DownloadListener, Shoutcastradio_1607192060_06327d8df5_TrackInfoCallback and Shoutcastradio_1607192060_06327d8df5_ShowTrackInfoTask call.
    void setTrackInfoForClassicSection(AudioItem audioItem, StreamInfo streamInfo) {
        loadTrackInfo(audioItem, streamInfo);
    }

    void cancelledTrackInfoTask() {
        // Drops only the task reference; trackInfoItem stays as it was.
        this.trackInfoTask = null;
    }

    void setAlternativesVisibility() {
        // Clears the pending item so onSaveInstanceState no longer stores a finished request.
        this.trackInfoItem = null;
    }

    void saveTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    private void loadTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Both are cleared before posting, so a save that happens in between does not store the
        // finished request.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The runnable removes the progress dialog, writes the detail fields, resets
                    // the scroll and sets showingTrackInfo before showDialog. onPrepareDialog
                    // reads those fields and fills the views only while the flag is set.
                    Shoutcastradio_1607192060_06327d8df5.this.removeDialog(3);
                    Shoutcastradio_1607192060_06327d8df5.this.setTrackInfoText(audioItem, streamInfo);
                    Shoutcastradio_1607192060_06327d8df5.this.trackInfoScrollY = 0;
                    Shoutcastradio_1607192060_06327d8df5.this.showingTrackInfo = true;
                    Shoutcastradio_1607192060_06327d8df5.this.showDialog(2);
                    Shoutcastradio_1607192060_06327d8df5.this.isNewBadHtml(audioItem.uri);
                }
            });
        }

    }

    private void setTrackInfoText(AudioItem audioItem, StreamInfo streamInfo) {
        String separator = System.getProperty("line.separator");
        String shoutcastInfo;
        // Any instance other than the one StreamInfo.empty() returns counts as real stream data.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            if (streamInfo.getSongTitle().length() > 0) {
                // A known song title goes two line breaks below the item title: title "Jazz" and
                // song "Tune" give "Jazz", a blank line, then "Tune".
                this.trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            // A non-zero status reads as online. The five parts are joined by line separators:
            // status, current and unique listeners, peak, maximum, bitrate.
            shoutcastInfo = this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            String peakListeners = this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String maxListeners = this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitRate = this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
            this.trackInfoShoutcast = shoutcastInfo + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitRate;
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // every item shown through this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private boolean isNewBadHtml(String trackUrl) {
        // A null URL counts as not new. While lastBadHtml is null, any non-null URL counts as new.
        boolean newBadHtml = false;
        if (trackUrl != null) {
            newBadHtml = !trackUrl.equals(this.lastBadHtml);
        }

        return newBadHtml;
    }

    private boolean hasCachedFile(AudioCacheService cacheService, String fileName) {
        // A null or empty file name counts as absent without touching the disk; otherwise the file
        // is looked up at the path the cache service gives for it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void applyPlaylistToService(Playlist newPlaylist) {
        // When the service has no playlist, the new one is simply handed over. A service playlist
        // with a different identity makes the method return without touching the service, so
        // playback of another list is not replaced.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new playlist to this.playlist first, so this compares the
                // service's list with the new one. A match skips the index repair and only copies
                // state.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's own index still points at its current item, that number is
                    // reused unchanged. Otherwise the item is searched for by value, then by URI.
                    // Service index 4 holding its current item gives index 4 in the new list;
                    // index -1 with the item found at position 2 gives 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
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
                    // A search that found nothing leaves the new playlist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list shows the service's playback state for its rows.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.action.SAVE", (Uri) null, this, Shoutcastradio_1607192060_06327d8df5_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1607192060_06327d8df5_playlist.json");
        // The playlist is published through the manager's static holder before the SAVE intent is
        // sent; completion comes back as PLAYLIST_SAVED, which the receiver ignores.
        Shoutcastradio_1607192060_06327d8df5_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle modes are kept in this named file, read with mode 0 (private).
        return this.getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Enum valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
        // name; with nothing stored it defaults to OFF.
        return Playlist.RepeatMode.valueOf(this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf never returns null, so the fallbacks below run only when no mode was saved:
        // first the screen's playlist, then the service, then SEQUENTIAL.
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            // The mode is written to both playlist objects, which can be separate instances, and
            // to preferences. commit writes synchronously, so a later getShuffleMode sees the new
            // value.
            this.playlist.shuffleMode = mode;
        }

        Playlist service = null;
        if (this.audioService != null) {
            service = this.audioService.getPlaylist();
        }

        if (service != null) {
            service.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null for a silent change; the toggle button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            // The service receives the mode through its setter, while the local playlist's field
            // is written directly.
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private void requestWriteSettingsPermission(final int eventType, final int audioIndex) {
        // The pending values are stored before the dialog so onActivityResult can resume the flow
        // after the system settings screen returns.
        this.pendingRequestCode = eventType;
        this.pendingTrackIndex = audioIndex;
        Shoutcastradio_1607192060_06327d8df5.this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    // -1 is the dialog's positive button. It opens the system screen that grants
                    // write-settings access for this package, and request code 50 brings the
                    // result to onActivityResult; the negative button or any other value abandons
                    // the request.
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        Shoutcastradio_1607192060_06327d8df5.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Shoutcastradio_1607192060_06327d8df5.this.pendingRequestCode = -1;
                        Shoutcastradio_1607192060_06327d8df5.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1607192060_06327d8df5.this.pendingRequestCode = -1;
                Shoutcastradio_1607192060_06327d8df5.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        // Before Android 6.0 there is no separate write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }

        return writeAllowed;
    }

    /**
     * Second step of the sound-setting flow; callers have already checked write-settings access.
     * The request code passed to the storage permission request equals the event type, so
     * onRequestPermissionsResult can map it back.
     */
    private void saveWithPermission(final int eventType, final int audioIndex) {
        this.pendingRequestCode = eventType;
        this.pendingTrackIndex = audioIndex;
        // Without the permission, either explain first (when Android asks for a rationale) or
        // request it directly. The result arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Shoutcastradio_1607192060_06327d8df5.this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                            case -1:
                                ActivityCompat.requestPermissions(Shoutcastradio_1607192060_06327d8df5.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1607192060_06327d8df5.this.pendingRequestCode);
                                break;
                            case -2:
                            default:
                                Shoutcastradio_1607192060_06327d8df5.this.pendingRequestCode = -1;
                                Shoutcastradio_1607192060_06327d8df5.this.pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1607192060_06327d8df5.this.pendingRequestCode = -1;
                        Shoutcastradio_1607192060_06327d8df5.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, eventType);
            }
        } else {
            // With storage permission already granted the work runs at once: events 1 and 2 keep
            // their type, and event 3 becomes type 4 (alarm). The pending values are then cleared.
            switch(eventType) {
                case 1:
                    this.setAsRingtone(audioIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(audioIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(audioIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the button value; a back press
        // or outside touch reaches the cancel listener instead.
        AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create();
        dialog.show();
    }

    private void restoreListPosition() {
        // Reads from this activity's own preferences; without a saved value the list scrolls to
        // the top.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveListPosition() {
        int i;
        if (this.layoutManager != null) {
            i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no item is fully visible (for example an empty list), which is saved as 0.
            if (i == -1) {
                i = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    // Playback state and current index are saved alongside the position, but only
                    // when a playlist exists.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is reused, so a new message replaces the text of the one on
            // screen instead of queueing another.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so nothing plays and no analytics event is logged for
        // them.
        if (index >= 0) {
            this.playTrack(index);
            getRadioEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607192060_06327d8df5");
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Every entry uses the track index as its item id and the action as its group id: 6
        // details, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for an invalid
        // index.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same rule setAsRingtone enforces.
            if (this.ringtoneEnabled && this.isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If access is now granted and
        // a request is still pending, the flow continues to the storage-permission step; otherwise
        // the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.saveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    // Resumes from the list's current index, or track 0 when there is no playlist;
                    // the player type goes both in the intent and in the service field.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getRadioEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607192060_06327d8df5");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go through the service;
                // otherwise only the local cursor moves and the list is redrawn so the highlight
                // follows it.
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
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
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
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
                // The toggle reads the saved shuffle preference, not the playlist field, so it
                // flips whatever was stored last.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist or mode.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // The item id carries the track index; -1 means the item was not created by this screen's
        // menu and goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        Intent intent;
        switch(groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // With write-settings access the flow goes straight to the storage step;
                    // otherwise the user is sent to the system settings first. Both paths record
                    // the pending request so the result callbacks can resume it.
                    if (this.canWriteSettings()) {
                        this.saveWithPermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithPermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveWithPermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    int resId;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(index);
                        if (shareItem != null) {
                            String nowPlayingText = this.getNowPlayingText(shareItem);
                            // An item whose share text is empty is shared as "listening to" plus
                            // the station name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, this.defaultIndex));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // The item must be set before showDialog, because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track and start playing it once the download is done.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code. PendingIntents that
                        // differ only in extras are treated as equal, so a reused code could
                        // return an earlier intent carrying another track's extras.
                        int audioPendingIntentRequestCode = RequestCodes.next();
                        Playlist audioPlaylist = this.playlist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1607192060_06327d8df5_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Shoutcastradio_1607192060_06327d8df5_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1607192060_06327d8df5_playlist.json");
                        // A second PendingIntent is carried inside the play intent; it targets the
                        // manager's load action for this screen's JSON file.
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, audioPendingIntentRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Without a binding the same
                            // request goes out as a DOWNLOAD intent carrying the autoplay extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getRadioEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607192060_06327d8df5");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a download without autoplay, through the bound service or by
                        // intent when it is not bound.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(index);
                getRadioEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1607192060_06327d8df5");
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the row is the current track of this playlist
                    // inside the service; other rows are ignored.
                    boolean isPlayingTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (isPlayingTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayingTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (isPlayingTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean isPlayingTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (isPlayingTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        // Resetting to 0 also stops the row when it is playing. The list is
                        // redrawn only if something was changed, which needs either that playback
                        // or a bound cache service.
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when its feature flag made it
        // do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1607192060_06327d8df5_activity_title);
        ViewStub musicControlsView = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // The stub is replaced by the radio controls layout before any button lookup below, so
            // the play, pause and stop lookups can find their views.
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking a
            // new one.
            musicControlsView.setInflatedId(View.NO_ID);
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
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
        // The list's size does not change with its contents, so RecyclerView can skip relayout
        // when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station index is looked up only while it still has its initial -1.
        if (this.defaultIndex == -1) {
            this.defaultIndex = StationNames.getDefaultIndex(this);
        }

        boolean hasShowingTrackInfo;
        if (savedInstanceState != null) {
            hasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was running at save time counts as a showing dialog, so the playlist
            // load below passes 0 as its maximum age.
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                hasShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied now, before the service is bound.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasShowingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack index can start playback from this screen's start-up.
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        if (!Shoutcastradio_1607192060_06327d8df5_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607192060_06327d8df5_track_types, R.array.Shoutcastradio_1607192060_06327d8df5_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Saved playlists older than a day are not accepted. When the track
                // info dialog is being restored, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !hasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expanding is built from the resource arrays at once and
                // shown without a manager round trip.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.name = "Shoutcastradio_1607192060_06327d8df5/radio_playlist_59";
                Playlist.PlaylistBuilder resourceBuilder = b.addTracks(this, R.array.Shoutcastradio_1607192060_06327d8df5_track_files, R.array.Shoutcastradio_1607192060_06327d8df5_track_titles, R.array.Shoutcastradio_1607192060_06327d8df5_track_descriptions, R.array.Shoutcastradio_1607192060_06327d8df5_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // A fresh start recomputes both flags; on recreation the saved values are kept.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1607192060_06327d8df5_track_types, R.array.Shoutcastradio_1607192060_06327d8df5_track_files);
            }

            // A running expansion keeps the refresh spinner going, or marks it pending until the
            // menu exists.
            if (Shoutcastradio_1607192060_06327d8df5_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys adjust playback volume on
        // this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The details view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so onSaveInstanceState stops saving
                        // the dialog as open.
                        Shoutcastradio_1607192060_06327d8df5.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1607192060_06327d8df5.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With a running task, cancelling also removes the dialog so it is rebuilt
                        // next time. When no task exists, the dialog is simply cancelled.
                        if (Shoutcastradio_1607192060_06327d8df5.this.trackInfoTask != null) {
                            Shoutcastradio_1607192060_06327d8df5.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1607192060_06327d8df5.this.trackInfoTask = null;
                            Shoutcastradio_1607192060_06327d8df5.this.trackInfoItem = null;
                            Shoutcastradio_1607192060_06327d8df5.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuItem;
        // The share item is shown as an action with its own icon when enabled, and removed from
        // the menu otherwise.
        if (this.shareMenuEnabled) {
            menuItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only while refreshNeeded. A spinner requested earlier is
        // replayed here, once the item exists.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1607192060_06327d8df5_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running details task is cancelled, and the service reference is dropped here; the
        // binding itself was released in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt by expansion.
                this.saveListPosition();
                this.expandPlaylist();
                getRadioEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1607192060_06327d8df5");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share:
                String nowPlayingText = "";
                // The service's now-playing text is preferred, unless it is empty or equals the
                // no_track string. The service's current item adds its URI when shareable. Without
                // a current track the playlist's current item is used, and the station name is the
                // last fallback.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, this.defaultIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so super.onOptionsItemSelected also
                // receives them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View labelView;
        TextView valueView;
        ScrollView scrollView;
        View headingView;
        View lineView;
        // The details dialog fills each row from its field. Title falls back to
        // track_has_no_title. Artist, album, year, stream and description show their heading, line
        // and text only when the field is non-empty, and are GONE otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackTitle = this.trackInfoTitle;
                    } else {
                        trackTitle = this.getString(R.string.track_has_no_title);
                    }

                    textView.setText(trackTitle);
                }

                labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View separatorView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView detailTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (detailTextView != null) {
                        detailTextView.setText(this.trackInfoShoutcast);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                separatorView = this.trackInfoView.findViewById(R.id.description_line);
                detailTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if (detailTextView != null) {
                        detailTextView.setText(this.trackInfoDescription);
                        detailTextView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView descriptionScrollView = scrollView;
                            // The scroll is posted so it runs after the dialog's layout; the saved
                            // offset is restored only when a description is shown.
                            descriptionScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    descriptionScrollView.scrollTo(0, Shoutcastradio_1607192060_06327d8df5.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams fetch stream details only when the URI is not the last bad one; a
                // repeat of that URI shows empty stream details at once.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1607192060_06327d8df5_DownloadListener(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.loadTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    TrackInfoCallback trackCallback = new Shoutcastradio_1607192060_06327d8df5_TrackInfoCallback(this, audioItem);
                    // Assets open from the playlist's folder or the default audio folder: folder
                    // "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder uses the
                    // URI alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackCallback);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String cachedSourcePath = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            String sourcePath = cachedSourcePath;
                            if (folder != null && !"".equals(folder)) {
                                sourcePath = folder + "/" + cachedSourcePath;
                            }

                            assetInfoTask.execute(this.getAssets().openFd(sourcePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            // Posted rather than called directly because this runs while the
                            // progress dialog is being prepared, and the runnable removes that
                            // dialog.
                            if (this.handler != null) {
                                this.handler.post(new Shoutcastradio_1607192060_06327d8df5_ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        // Remote items are fetched in the background by URI, and the callback
                        // delivers the result to setTrackInfoForClassicSection.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch, an error toast is posted instead.
                this.handler.post(new Shoutcastradio_1607192060_06327d8df5_ErrorToast(this));
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // List position, playback state and current index are written each time the screen leaves
        // the foreground.
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, a
        // SAVED status reloads with a one-day limit, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1607192060_06327d8df5_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the event type given by saveWithPermission: 1 and 2 keep their
        // type and 3 becomes type 4. A refusal sets nothing, and the pending values are cleared in
        // every case.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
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
        // Set while the configuration change retains state, and cleared again in onPause.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the view only while the dialog shows. Otherwise the key is left
        // out, and onCreate's default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        // A bind already in progress is not repeated. The START action with player type 3 binds
        // the audio service, and serviceBound becomes true only once it connects.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The flag takes bindService's return value, so a failed bind leaves it false and the
            // next onStart tries again.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered once per start, and onStop unregisters it and
        // clears the field.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings controls up to date with a service that is already known, before the new binding
        // connects.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop, unless the manager is still saving or expanding.
        if (this.playlistExpandable && !Shoutcastradio_1607192060_06327d8df5_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }

        // A bind that is still in progress is also unbound, since bindService already registered
        // the connection.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The progress loop is stopped, and a stopped blink could leave the time label hidden, so
        // it is made visible again.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Cached views are dropped so they are looked up again after restart, and the refresh
        // spinner is hidden and its pending flag cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bottomToolbarColor) {
        LinearLayout musicControlsView;
        // A swatch of -1 leaves the controls background unchanged; the bottom toolbar colour is
        // still passed on, where -1 means the theme colour.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            musicControlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColor(bottomToolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private void showRefreshAction() {
        // With the menu item present the spinner starts now and nothing stays pending; otherwise
        // the flag asks onCreateOptionsMenu to start it.
        boolean startAnimation = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startAnimation = false;
        }

        this.startProgressPending = startAnimation;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressPending = false;
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1607192060_06327d8df5);
                this.recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist;
                // Autoplay runs only with both a playlist and a service. It plays when the service
                // is stopped, or paused on another playlist. If the service is playing, or paused
                // on this playlist, nothing starts, yet the request is still consumed.
                if (this.autoPlayIndex >= 0) {
                    isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (!this.audioService.isStopped()) {
                        if (this.audioService.isPaused() && !isCurrentPlaylist) {
                            this.playTrack(this.autoPlayIndex);
                        }
                    } else {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (!this.audioService.isStopped()) {
                        if (this.audioService.isPaused() && !isCurrentPlaylist) {
                            this.playTrack(0);
                        }
                    } else {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback leaves these controls alone.
            if (Shoutcastradio_1607192060_06327d8df5.this.isPlaylistPlaying()) {
                if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws when the state extra is missing or not a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink and resets bar and time.
                        case Preparing:
                            if (Shoutcastradio_1607192060_06327d8df5.this.audioService != null) {
                                Shoutcastradio_1607192060_06327d8df5.this.setTrackTitle(Shoutcastradio_1607192060_06327d8df5.this.audioService.getNowPlayingText());
                            }

                            Shoutcastradio_1607192060_06327d8df5.this.updatePlayPause(true);
                            if (Shoutcastradio_1607192060_06327d8df5.this.currentTimeView != null && Shoutcastradio_1607192060_06327d8df5.this.blinker != null) {
                                Shoutcastradio_1607192060_06327d8df5.this.blinker.stop();
                                Shoutcastradio_1607192060_06327d8df5.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Shoutcastradio_1607192060_06327d8df5.this.seekBar != null) {
                                Shoutcastradio_1607192060_06327d8df5.this.seekBar.setProgress(0);
                            }

                            Shoutcastradio_1607192060_06327d8df5.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (Shoutcastradio_1607192060_06327d8df5.this.seekBar == null) {
                                Shoutcastradio_1607192060_06327d8df5.this.seekBar = (SeekBar) Shoutcastradio_1607192060_06327d8df5.this.findViewById(R.id.seekbar);
                            }

                            if (Shoutcastradio_1607192060_06327d8df5.this.seekBar != null) {
                                Shoutcastradio_1607192060_06327d8df5.this.seekBar.setProgress(0);
                            }

                            Shoutcastradio_1607192060_06327d8df5.this.setCurrentTime("0:00");
                            Shoutcastradio_1607192060_06327d8df5.this.updatePlayPause(false);
                            if (Shoutcastradio_1607192060_06327d8df5.this.currentTimeView != null && Shoutcastradio_1607192060_06327d8df5.this.blinker != null) {
                                Shoutcastradio_1607192060_06327d8df5.this.blinker.stop();
                                Shoutcastradio_1607192060_06327d8df5.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop clears the title, unless the title is the no_track text.
                            if (Shoutcastradio_1607192060_06327d8df5.this.statusText != null && !Shoutcastradio_1607192060_06327d8df5.this.statusText.equals(Shoutcastradio_1607192060_06327d8df5.this.getString(R.string.no_track))) {
                                Shoutcastradio_1607192060_06327d8df5.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the controls, which restarts the one-second
                            // progress loop.
                            Shoutcastradio_1607192060_06327d8df5.this.updatePlaybackUi();
                            Shoutcastradio_1607192060_06327d8df5.this.updatePlayPause(true);
                            if (Shoutcastradio_1607192060_06327d8df5.this.currentTimeView != null && Shoutcastradio_1607192060_06327d8df5.this.blinker != null) {
                                Shoutcastradio_1607192060_06327d8df5.this.blinker.stop();
                                Shoutcastradio_1607192060_06327d8df5.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Shoutcastradio_1607192060_06327d8df5.this.updatePlayPause(false);
                            if (Shoutcastradio_1607192060_06327d8df5.this.blinker != null) {
                                Shoutcastradio_1607192060_06327d8df5.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so each row shows the new
                    // playback state.
                    RecyclerView.Adapter adapter = Shoutcastradio_1607192060_06327d8df5.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String nowPlayingText;
                    if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Shoutcastradio_1607192060_06327d8df5.this.seekBar != null) {
                            // A missing position extra counts as 0.
                            int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                            Shoutcastradio_1607192060_06327d8df5.this.seekBar.setProgress(position);
                            nowPlayingText = TimeFormatter.format(position);
                            Shoutcastradio_1607192060_06327d8df5.this.setCurrentTime(nowPlayingText);
                        } else {
                            int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                            nowPlayingText = TimeFormatter.format(position);
                            Shoutcastradio_1607192060_06327d8df5.this.setCurrentTime(nowPlayingText);
                        }
                    } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes no_track. When the service is stopped and the
                        // title is not already no_track, the title is blanked.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = Shoutcastradio_1607192060_06327d8df5.this.getString(R.string.no_track);
                        } else if (Shoutcastradio_1607192060_06327d8df5.this.audioService != null && Shoutcastradio_1607192060_06327d8df5.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1607192060_06327d8df5.this.statusText != null && !Shoutcastradio_1607192060_06327d8df5.this.statusText.equals(Shoutcastradio_1607192060_06327d8df5.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }

                        Shoutcastradio_1607192060_06327d8df5.this.setTrackTitle(nowPlayingText);
                    } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
                        ;
                    } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title; a null message leaves it unchanged.
                        nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                        if (nowPlayingText != null) {
                            Shoutcastradio_1607192060_06327d8df5.this.setTrackTitle(nowPlayingText);
                        }
                    }
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay;
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Autoplay is decided before the swap: it is off with no service, or when the
                // service holds a different non-null playlist compared with the old local list.
                autoPlay = true;
                if (Shoutcastradio_1607192060_06327d8df5.this.audioService == null || Shoutcastradio_1607192060_06327d8df5.this.audioService.getPlaylist() != null && !Shoutcastradio_1607192060_06327d8df5.this.audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1607192060_06327d8df5.this.playlist)) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1607192060_06327d8df5.this.getShuffleMode();
                // The result is read from the manager's static holder. Saved repeat and shuffle
                // preferences replace the modes stored in the file before the list is shown and
                // saved again.
                Playlist playlist = Shoutcastradio_1607192060_06327d8df5_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Shoutcastradio_1607192060_06327d8df5.this.playlist = playlist;
                    Shoutcastradio_1607192060_06327d8df5.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1607192060_06327d8df5.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1607192060_06327d8df5.this.applyPlaylistToService(Shoutcastradio_1607192060_06327d8df5.this.playlist);
                    Shoutcastradio_1607192060_06327d8df5.this.refreshList();
                    Shoutcastradio_1607192060_06327d8df5.this.savePlaylist();
                    if (autoPlay) {
                        Shoutcastradio_1607192060_06327d8df5.this.audioService.setPlaylist(Shoutcastradio_1607192060_06327d8df5.this.playlist);
                        Shoutcastradio_1607192060_06327d8df5.this.audioService.playerType = 3;
                    }

                    Shoutcastradio_1607192060_06327d8df5.this.updatePlaybackUi();
                    // A service already paused on this playlist starts the blink immediately.
                    if (Shoutcastradio_1607192060_06327d8df5.this.audioService != null && Shoutcastradio_1607192060_06327d8df5.this.isPlaylistPlaying() && Shoutcastradio_1607192060_06327d8df5.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1607192060_06327d8df5.this.blinker != null) {
                        Shoutcastradio_1607192060_06327d8df5.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt by expansion.
                Shoutcastradio_1607192060_06327d8df5.this.expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoPlay = true;
                if (Shoutcastradio_1607192060_06327d8df5.this.audioService == null || Shoutcastradio_1607192060_06327d8df5.this.audioService.getPlaylist() != null && !Shoutcastradio_1607192060_06327d8df5.this.audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1607192060_06327d8df5.this.playlist)) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1607192060_06327d8df5.this.getShuffleMode();
                Playlist playlist = Shoutcastradio_1607192060_06327d8df5_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Shoutcastradio_1607192060_06327d8df5.this.playlist = playlist;
                    Shoutcastradio_1607192060_06327d8df5.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1607192060_06327d8df5.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1607192060_06327d8df5.this.applyPlaylistToService(Shoutcastradio_1607192060_06327d8df5.this.playlist);
                    Shoutcastradio_1607192060_06327d8df5.this.refreshList();
                    // The expanded list is not saved again here; it was requested with
                    // SAVE_AFTER_EXPANDING.
                    if (autoPlay) {
                        Shoutcastradio_1607192060_06327d8df5.this.audioService.setPlaylist(Shoutcastradio_1607192060_06327d8df5.this.playlist);
                        Shoutcastradio_1607192060_06327d8df5.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager delivered no playlist.
                Shoutcastradio_1607192060_06327d8df5.this.hideRefreshAction();
            } else if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev513556.app519050.Shoutcastradio_1607192060_06327d8df5.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String playlistStatus = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                    if (playlistStatus != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                        // Of the error statuses, only ERROR_EXPANDING changes the screen, by
                        // stopping the refresh spinner.
                        switch(status) {
                            case ERROR_EXPANDING:
                                Shoutcastradio_1607192060_06327d8df5.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else {
                if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
                    ;
                }

            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Shoutcastradio_1607192060_06327d8df5 activity;

        @Override
        protected final Object doInBackground(Object[] unusedParams) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                // Queued downloads are resumed only while NetworkState reports a connection.
                boolean canDownload = NetworkState.isConnected();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty(), so no row here counts as current.
                    AudioItem current = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;

                    // Runs on a worker thread and reads the activity's playlist and audio service
                    // directly. isCancelled is checked on every item so that onStop can end the
                    // loop early.
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistAudio = playlist.getItem(i);
                        if (playlistAudio != null) {
                            String filename = playlistAudio.uri;
                            boolean isCurrentItem = playlistAudio.matches(current);
                            // Reconcile the stored cache record with the disk. A cached flag whose
                            // file is gone is cleared. A finished download whose file exists is
                            // promoted to cached; one whose file is missing is reset to NONE.
                            if (cacheService.contains(filename)) {
                                CacheItem item = cacheService.getCacheItem(filename);
                                if (item.cached) {
                                    if (!activity.hasCachedFile(cacheService, item.fileName)) {
                                        cacheService.setCached(filename, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    if (activity.hasCachedFile(cacheService, item.fileName)) {
                                        cacheService.setCached(filename, true);
                                    } else {
                                        cacheService.setState(filename, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState playState = item.state;
                                // A queued, downloadable, non-live item is queued again. A stale
                                // PLAYING or STREAMING record on a row that is not the service's
                                // current item becomes STOPPED.
                                if (canDownload && playState == CacheState.QUEUED) {
                                    if (playlistAudio.isDownloadable() && !playlistAudio.type.isLiveStream()) {
                                        cacheService.queueDownload(playlistAudio.uri);
                                    }
                                } else if ((playState == CacheState.PLAYING || playState == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setState(filename, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the record unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheState.PAUSED;
                                }
                                cacheService.setState(filename, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    changed = false;

                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistAudio = playlist.getItem(i);
                        if (playlistAudio != null) {
                            String filename = playlistAudio.uri;
                            if (cacheService.contains(filename)) {
                                CacheItem item = cacheService.getCacheItem(filename);
                                if (item.cached) {
                                    if (activity.hasCachedFile(cacheService, item.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(filename, false);
                                } else {
                                    if (item.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.hasCachedFile(cacheService, item.fileName)) {
                                        cacheService.setCached(filename, true);
                                    } else {
                                        cacheService.setState(filename, CacheState.NONE);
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

            // The flag is boxed as the task's result and drives the redraw in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Runs on the main thread and redraws the list only for a run that was not cancelled
            // and changed at least one record.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }
}
