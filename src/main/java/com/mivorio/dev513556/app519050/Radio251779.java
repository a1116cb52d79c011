/*
 * Shows a radio station list in a RecyclerView and drives its playback through a bound
 * AudioService, while a bound AudioCacheService keeps cache entries in step with the files on
 * disk. The playlist is built directly from resource arrays in onCreate, or, when those arrays are
 * expandable, a playlist manager service loads or expands it in the background and reports back
 * through local broadcasts. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it, so service callbacks and broadcasts only reach the activity between
 * those two calls. Shared state ties the parts together: the playlist field, the service's
 * playlist compared through isSamePlaylist, shuffle and repeat modes kept in shared preferences,
 * and track info fields that survive recreation through the saved bundle. Per-row context menu
 * items lead to the ringtone, share, download and track info actions.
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

public class Radio251779 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate fills it from StationNames.getDefaultIndex; it is later passed to
     * StationNames.getName to build the fallback share text when no track text is available.
     */
    int themeColor = -1;

    /* Data */
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker sMivorioParentChecker = new MivorioActivity.ParentChecker();
    /**
     * The list shown by the adapter. It is replaced by manager broadcasts, and onServiceConnected
     * can swap in the service's own instance so that mode changes made here reach the service too.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. It is null until the first binding
     * completes, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoHolder cacheObserver;
    /**
     * serviceBound turns true on connection. bindRequested turns true as soon as bindService is
     * called, so onStart does not bind twice and onStop still unbinds a binding whose connection
     * has not arrived yet.
     */
    private boolean serviceBound = false;
    /**
     * Takes bindService's return value in onStart and is set true again when the connection
     * arrives; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on each cache service connection and cancelled in onStop, so a stale sync does not
     * keep running against an unbound cache.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;

    /**
     * These flags decide which context menu entries are added and whether their handlers act;
     * ringtone, notification and alarm start disabled and share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * pendingPermissionRequest holds request code 1, 2 or 3 (ringtone, notification, alarm), and
     * pendingPermissionType holds the track index. Both stay -1 when nothing is pending, and they
     * carry the request across the permission dialog and the system settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType prefsPlayerMode = PlayerType.STREAM;

    /* Track Info */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
     * applies it after recreation.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog. populateTrackInfo always empties artist, album and
     * year, but values restored from the bundle are shown as they are.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null a progress dialog is pending, and it
     * is saved in the bundle so the fetch can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream URI in isNewBadHtml; when the two are equal, no stream info
     * is downloaded and an empty StreamInfo is shown instead. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up. It is cleared by OK or cancel, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The last text given to setTrackTitle, kept so the title line can be restored after
     * recreation.
     */
    private String statusText;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Each request is used once, in refreshList or onServiceConnected, and then reset.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * ARGB white at alpha 0xDF, used until applyToolbarTheme derives colours from the toolbar
     * theme.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconColorLight = 0xDFFFFFFF;
    /* Views */
    // Toolbar
    private boolean needRefreshAction;
    /**
     * Null until the options menu is built, and null again when that menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item appears.
     */
    private boolean refreshAnimating;
    // Playback
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Flips on each blinker tick. Its value decides whether the time view is shown or hidden on
     * the next tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Each tick toggles the time view, so the elapsed time flashes while playback is paused.
     * stopBlinking sets the view back to visible so it is never left hidden halfway through a
     * blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Created with the activity, so its posted Runnables run on the thread that built the
     * activity; track info callbacks use it to change dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {return ("Radio") .toLowerCase() + "_event"; }
    // Playlist
    private boolean playlistExpandable; // Expandable from a JSON file
    /**
     * Both are set up in onCreate; refreshList, playTrack and the receivers rely on recyclerView
     * being non-null from then on.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Asks the playlist manager service to read the JSON playlist file. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second of these makes
     * PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.action.LOAD",
                null, this, Radio251779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251779_playlist.json");

        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static setter and then asks it to
     * write that playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.action.SAVE",
                null, this, Radio251779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251779_playlist.json");
        // The playlist object travels through the static field rather than an extra, so it must be
        // set before the service is started.
        Radio251779_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is a different file from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A saved preference wins. Without one the mode comes from the playlist, then from the
     * service, and finally falls back to SEQUENTIAL. A stored name that matches no constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Defaults to OFF when nothing is stored; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores it with commit so the write completes before the method returns.
     * Menu callers pass a null message to show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same order as setShuffleMode, except that the service receives the mode through
     * setRepeatMode instead of a direct field write.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Null or empty text is ignored. Otherwise the single cached Toast is created if needed, given
     * the new text and shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * For example, title "Song", album "A", no track and year "1999" gives "Song (A, 1999)",
     * followed by a space and the URI when the item has a shareable URL. With no title only the
     * URI is used. A non-empty result goes through R.string.listening_to; with neither, or a null
     * item, the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            // The local named artist holds item.title, and the one named track below holds
            // item.artist; the parenthesised part is built from album, item.artist and year in
            // that order.
            String artist = item.title;
            if (artist != null && artist.length() > 0) {
                text = artist;
                String album = item.album;
                String track = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasTrack = track != null && track.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasTrack || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasTrack)
                            text += ", " + track;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasTrack) {
                        text += track;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is appended only in the titled branch and only when it is shareable; the
                // untitled branch below uses the URI whether it is shareable or not.
                if (item.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                String title = item.uri;
                if (title != null && title.length() > 0)
                    text = item.uri;
            }
        }
        // Wrapping happens once at the end, so a title-only item such as "Song" becomes the
        // listening_to text built around "Song".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    //================================================================================
    // Lifecycle
    //================================================================================

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {return ("Radio"); }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251779_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the "material" parent can be reached from this
        // activity.
        return sMivorioParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //================================================================================
    // Toolbar
    //================================================================================

    private void applyToolbarTheme(int iconColor) {
        // -1 means the colour is taken from the text colour of the toolbar theme; if that theme
        // attribute resolves to 0, the previous iconColor stays in place.
        if (iconColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }
        // The light colour starts equal to the icon colour and becomes the theme's accent colour
        // when the toolbar theme resolves, with iconColor passed to getAccentColor as its second
        // argument.
        this.iconColorLight = this.iconColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.iconColorLight = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.iconColor);
        }

        // Apply toolbar color to custom views
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(this.iconColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(this.iconColor);
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Has the manager rebuild the playlist from the four resource arrays and save the result to
     * the JSON file. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
     * and both stop the refresh animation started at the end here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio251779_PlaylistManager.class);
        // Save next time
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Shuffle comes from getShuffleMode, while repeat is fixed at OFF. PlaylistManagerReceiver
        // later overwrites both with the stored preferences when the expanded list arrives.
        playlistBuilder.name = "Radio251779/radio_playlist_57";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        // The template playlist is placed in the manager's static slot before the service starts.
        Radio251779_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // Expand now
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251779_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251779_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251779_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251779_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio251779_playlist.json");
        // SAVE_AFTER_EXPANDING is set, which is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
     * the saved scroll position and, once both the playlist and the service exist, carries out any
     * pending auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio251779));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit track plays when the service is stopped, or when it is paused on a
            // different playlist; a paused session of this same playlist is left alone. The
            // request is used up either way. On the first onCreate the service is not bound yet,
            // so the request waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isNewPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isNewPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentlyPlaying = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentlyPlaying))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    //================================================================================
    // Options Menu
    //================================================================================

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE reports false.
        // This hides the ringtone entry and refuses ringtone requests on devices without
        // telephony.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage makes ringtone setting refuse
        // with a toast.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    //================================================================================
    // State
    //================================================================================

    private void startRefreshAnimation() {
        // With the menu item present, the action view expands now and the flag stays false.
        // Without it, the flag records the request so onCreateOptionsMenu can start the animation
        // once the item exists.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            startWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = startWhenReady;
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag, so a later
     * menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    private void startBlinking() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Acts only when the time view exists, and sets the view back to visible after stopping so it
     * is not left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the time text.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only while
     * trackTitleView is null, which is the case after playTrack or onStop cleared it. While
     * playing, any pending progressUpdater is removed before reposting it, so updates stay at one
     * per second instead of piling up.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the time shows 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000); // Update again in a second
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when the service is playing this playlist. Playback of another
     * playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isCurrentPlaylistPlaying())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the title can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    // Update the SeekBar from the audio service
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service is playing and stops rescheduling as soon
        // as it is not. With a seek bar it moves both bar and time; without one it updates only
        // the time text and reposts on the time view.
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                // Local
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000); // Update again in a second
            } else {
                // Remote
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000); // Update again in a second
                }
            }
        }
    };

    /**
     * Reads "listIndex" from the activity's own preferences, written by saveListPosition; with
     * nothing stored it scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Runs on every onPause and before a refresh. It records the first fully visible row together
     * with the playlist's playback state and current index.
     */
    private void saveListPosition() {
        // Save the top list index and position on exit
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible, such as with an empty list, and is
            // stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Save the current playlist and track number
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
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * it says nothing about whether sound is coming out.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist))
                return true;
        }
        return false;
    }

    /**
     * A null service or a null or empty name counts as absent; otherwise the file at the service's
     * cache path for that name must exist.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping its current track where it matches
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                // The index transfer is skipped when the service's list matches the old playlist.
                // A service list that is a different playlist from the new one also ends the
                // method early, and the new list is not handed over.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept if its item is still the service's current item.
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by URI. For example, with service index 4 naming the playing item,
                    // index 4 is applied to the new list as it is.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrackItem = audioService.getCurrentItem();
                        if (serviceTrackItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrackItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(serviceTrackItem.uri); // Try by URL
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes the service's playback state, so rows and buttons reflect
                // what is really happening.
                newPlaylist.playbackState = audioService.getState();

            }
            // Reached also when the service has no playlist at all; the new list is then handed
            // over without any index transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //================================================================================
    // Media Actions
    //================================================================================

    private void playTrack(int trackIndex) {
        // The activity's playlist index moves even when no matching adapter item or service exists
        // and nothing is played.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item comes from the adapter rather than the playlist; a missing adapter or item
        // means no playback is started.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-play is switched off so the service only plays what the intent names.
                audioService.setAutoPlay(false);
                // Play from the playlist in the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes updateNowPlayingUi write the new title.
                trackTitleView = null;
                // When the service is not bound, the same play intent is used to bind. The method
                // returns here and onServiceConnected refreshes the UI once the connection
                // arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }

                updateNowPlayingUi();
            }
        }
    }

    //================================================================================
    // Track Info
    //================================================================================

    private boolean isNewBadHtml(String html) {
        // True when the string is non-null and differs from lastBadHtml; while lastBadHtml is
        // null, every non-null string counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from the item and, for live streams, from the stream's metadata.
     * StreamInfo.empty() is compared by identity, so only that shared instance counts as no data.
     */
    private void populateTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastTrackInfo;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is placed after a blank line. For example, title "Station A"
            // and song "Song B" give "Station A", two line separators, then "Song B".
            if (streamInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Five lines are built: online or offline (any non-zero status counts as online),
            // current and unique listeners, peak, maximum and bitrate.
            shoutcastTrackInfo =
                    getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastTrackInfo = "";
        }
        trackInfoShoutcast = shoutcastTrackInfo;
        // Artist, album and year are always emptied, so their dialog sections are hidden for items
        // filled here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Only forgets the task reference; the progress dialog itself is not dismissed here.
     */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    void resetTrackInfoState() {
        pendingTrackItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from fetch callbacks. Task and pending item are cleared at once, and the
     * dialog swap is posted to the handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only while it is set.
                    removeDialog(PENDING_TRACK_INFO_DIALOG_ID);
                    populateTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    //================================================================================
    // Listeners
    //================================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; get may return null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A service already paused on this playlist makes the time start blinking at once.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            /* Check current playlist and service playlist */
            if (playlist != null && audioService != null) {
                // Update the service playlist from the main (re-loading large ones can be slow)
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds the same non-empty playlist, the activity adopts that
                // instance and points the adapter at it. An empty or missing service list receives
                // this playlist instead. A different non-empty playlist in the service is left
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist; // Use service playlist so it remains the same instance
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshList, these auto-play paths play whatever state the service is in.
                // An explicit track takes precedence over the generic request, which starts from
                // track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Recovering; keep playing from the top
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Where the user lets go of the seek bar, the same share of the track is played from.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
        // Returns null while the service holds another playlist, so the listener gets no service
        // to seek in that case.
        @Override
        AudioService getAudioService() {
            return isCurrentPlaylistPlaying() ? audioService : null;
        }
    };
    /**
     * The cache service first switches to "audio_cache.dat" and then merges
     * "Radio251779_cache.dat". The sync task's activity field is set before execute because
     * doInBackground reads it straight away.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio251779_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio251779.this;
            cacheSyncTask.execute();

        }

        // Clears the bound flag and the observer; audioCacheService itself is cleared in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Ignores every broadcast unless the service holds this playlist. The STATE extra is parsed
     * with valueOf, so a null or unknown state name throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and zeroes the progress, because a fresh item is about to start.
                    case Preparing:
                        // See if this is a new item and populate the fields accordingly
                        if (audioService != null) {
                            String itemTitle = audioService.getNowPlayingText();
                            setTrackTitle(itemTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title, unless the title is already
                    // the "no track" text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing goes through updateNowPlayingUi, which also starts the once-a-second
                    // progress updates.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing, so the time reads 0:00.
                int progress;
                if (seekBar != null) {
                    progress = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    progress = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. Non-empty text that arrives while the
                // service is stopped is blanked unless the title already shows "no track"; so
                // after a stop, an incoming name such as "Song" results in an empty title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // wasCurrentPlaylist is computed before the playlist field is replaced, so it compares
            // the old list. It is true when the service has no playlist or holds the old one, and
            // false whenever the service is unbound, which keeps the reassignment below from
            // running with a null service.
            if ("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored repeat and shuffle preferences override whatever modes the loaded
                // file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio251779_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back with the applied modes; onCreate also calls
                    // loadPlaylist with a 24-hour age limit.
                    savePlaylist();
                    // Start playback if there is no current playlist or if it matches the new one
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio251779_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Start playback if there is no current playlist or if it matches the new one
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf. Only ERROR_EXPANDING has an effect here:
                // it stops the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The request code and track index are stored first, because the permission result arrives
     * later in onRequestPermissionsResult and reads them from the fields. When the permission is
     * already granted, codes 1, 2 and 3 run setRingtoneFor at once; for example code 2 with track
     * 5 sets track 5 as the notification sound. Any other code does nothing, and the pending
     * fields are cleared.
     */
    private void requestSetRingtone(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showChoiceDialog gives one listener to both buttons, so which
                                // decides: OK requests the permission, while Cancel or any other
                                // value drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio251779.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Already has the permission
            switch (requestCode) {
                case 1:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Shows an explanation first. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult then continues with the stored request. Cancel or back
     * clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and a phone-capable device when the type is ringtone. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Every failure
     * ends with a long toast.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    //================================================================================
    // Dialogs
    //================================================================================

    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons; callers tell them apart by the which
        // argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Ids for the activity's managed dialogs: 2 is the info dialog and 3 is the progress dialog
     * shown while info is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PENDING_TRACK_INFO_DIALOG_ID = 3;

    //================================================================================
    // Interface Callbacks
    //================================================================================

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time showDialog shows one of these dialogs, so the info dialog is refilled
        // from the fields on every showing, including after recreation.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The info views are filled only while showingTrackInfo is set and the view
                // inflated in onCreateDialog exists. An empty title shows track_has_no_title
                // instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View heading, line;
                    // Title
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, rule and text together when its
                    // value is non-empty, and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    // Shoutcast Info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description is shown,
                            // since that is the text expected to need scrolling.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) { // doesn't work properly unless posted on the UI thread
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            // Preparing the progress dialog is what starts the fetch for pendingTrackItem, and
            // each branch returns once its task is running.
            case PENDING_TRACK_INFO_DIALOG_ID: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream whose URI differs from lastBadHtml gets its metadata
                    // downloaded; otherwise the info dialog opens at once with empty stream data.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.DownloadListener streamListener = new Radio251779DownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    TrackInfoCallback fileCallback = new Radio251779TrackInfoCallback(this, item);
                    // Asset items open a file descriptor for folder plus "/" plus URI; for example
                    // folder "audio" and URI "a.mp3" give "audio/a.mp3". Without a playlist, the
                    // default audio folder is used.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileCallback);
                        trackInfoTask = task;
                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                            if (folder != null && !"".equals(folder))
                                file = folder + "/" + file;
                            task.execute(getAssets().openFd(file));
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PENDING_TRACK_INFO_DIALOG_ID);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Items that are neither live streams nor assets are read remotely by URI.
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(fileCallback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                    return;
                }
                // No pending item is left, for example after the fetch was cancelled, so the
                // progress dialog is removed through a post.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PENDING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is inflated fresh here and kept in trackInfoView, where onPrepareDialog
                // and onSaveInstanceState look for it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps the dialog from
                                // being filled and reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case PENDING_TRACK_INFO_DIALOG_ID:
                // An indeterminate progress dialog. Cancelling it aborts a running task, drops the
                // pending item and removes the cached dialog, so the next request builds a fresh
                // one; without a task the cancel does nothing further.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PENDING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * A swatch of -1 leaves the controls background as it was. titleLightColor goes to
     * applyToolbarTheme, where -1 means the colour is derived from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleLightColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // Apply toolbar color to custom views outside the toolbar
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleLightColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Statements below run in an order that matters: the controls stub and views are set up
        // first, then saved state is restored, then the playlist is loaded or built, and the
        // toolbar is themed last.
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Toolbar title
        setToolbarTitle(R.string.Radio251779_activity_title);
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the controls layout gives its own root instead of overriding
            // it.
            musicStub.setInflatedId(View.NO_ID);
            View stubView = musicStub.inflate();
            if (stubView == null)
                musicStub.setVisibility(View.GONE); // Hide it if there's no controls
        }
        // Initialization
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // Recycler view
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = StationNames.getDefaultIndex(this);
        boolean trackInfoPending = false;
        // Restores the track info fields and the refresh state after recreation; trackInfoPending
        // records that a fetch was running.
        if (bundle != null) {
            // Track info
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Status
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, not on recreation, so rotating the
        // screen does not start playback again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, an expandable list is loaded asynchronously.
        // Its age limit is 0 while track info is pending or shown, otherwise 86400000 ms, which is
        // 24 hours. A list that is not expandable is built from the four resource arrays and shown
        // at once.
        if (!Radio251779_PlaylistManager.isLoading(this)) {
            // Check for expandable list in assets folder
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251779_track_types, R.array.Radio251779_track_files);
            if (playlistExpandable) {
                // We'll need to refresh the list and create the track list
                needRefreshAction = true;
                // Avoid reloading the playlist if it's still in memory and hasn't expired
                long maxAgeMilliseconds = trackInfoPending || showingTrackInfo ? 0 : 86400000L;
                loadPlaylist(maxAgeMilliseconds); // Asynchronous
            } else {
                // Reading from resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio251779/radio_playlist_57";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio251779_track_files,
                        R.array.Radio251779_track_titles,
                        R.array.Radio251779_track_descriptions,
                        R.array.Radio251779_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // Check playlist status
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio251779_track_types, R.array.Radio251779_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Check whether the playlist loader is currently running
            if (Radio251779_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the current rotation for checking whether it changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme derive the icon colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved each time the activity leaves the foreground, and the retain
        // flag is reset.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react. A manager status of EXPANDED rebuilds the list, SAVED
        // reloads the file with the 24-hour limit, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio251779_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Binds the audio service with the START action and player type 3, but only when neither
        // bound nor already requested. The receivers are registered again here because onStop
        // unregisters them and sets the fields to null.
        super.onStart();
        prefsPlayerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Radio251779.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // If audioService still holds a reference from an earlier binding (onStop does not clear
        // it), the UI refreshes at once; otherwise onServiceConnected refreshes it later.
        updateNowPlayingUi();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (titleBlinker != null)
            titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save changes to the File method playlist
        if (playlistExpandable && !Radio251779_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        // onServiceConnected starts it again after the next bind if playback is still paused.
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Track Info
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Status
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the list is rebuilt, so the scroll spot survives
            // the refresh.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251779");
                handled = true;
                break;
            // Repeat menu items need a playlist; without one they are passed on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a current track in the service, the service's now-playing text and shareable
            // URI are used, even when the service holds another playlist. Otherwise the playlist's
            // current item is used. When both give nothing, the text is built from the station
            // name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items set handled to false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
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
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251779");
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, reading the playlist's
            // mode first and the stored preference when the playlist has none.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode()) {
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
    public boolean onContextItemSelected(MenuItem windowItem) {
        // The item id carries the track index and the group id picks the action.
        // onCreateContextMenu adds items with group Menu.FIRST plus an offset, so for example
        // Menu.FIRST + 3 is 4, which is share.
        int trackIndex = windowItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(windowItem);
        switch (windowItem.getGroupId()) {
            // Each sound type goes through the write-settings screen first when the app may not
            // change system settings, and through the storage permission otherwise; nothing
            // happens while its flag is off.
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSetRingtone(1, trackIndex);
                    else
                        requestWriteSettings(1, trackIndex);
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSetRingtone(2, trackIndex);
                    else
                        requestWriteSettings(2, trackIndex);
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSetRingtone(3, trackIndex);
                    else
                        requestWriteSettings(3, trackIndex);
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    // Shares the item's now-playing text, or the station-name text when that is
                    // empty; a missing playlist or item shows a toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Storing the item and then calling showDialog leads onPrepareDialog to start the
            // fetch.
            case 6:
                // Track Info
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(PENDING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Only downloadable items that are not live streams qualify. The play intent carries
            // the track, the playlist id, the manager prefix, the title and a PendingIntent that
            // reloads the playlist file. It is wrapped in its own PendingIntent under a fresh
            // request code, and the download runs directly on the bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY set.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251779_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
                        Intent loadIntent = Radio251779_PlaylistManager.createLoadIntent(this, "Radio251779_playlist.json");
                        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio251779");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download on the bound cache service, or sends a DOWNLOAD intent with
            // AUTOPLAY false when the service is unbound.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the item is ignored.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio251779");
                break;
            // Pause and stop act only when the service holds this playlist and the chosen track is
            // its current one.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track of this playlist, playback stops and its cached progress
            // resets. For any other track only the progress resets, and only while the cache
            // service is bound. Rows redraw when something changed.
            case 18:
                // Remove from cache
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes through the bound cache service, or through a DELETE intent when it is
            // unbound.
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(windowItem);
        }
        // Every recognised group reports the item as handled, even when a flag or a failed check
        // made it do nothing.
        return true;
    }

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio251779");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final int groupId) {
        if (playlist != null && playlist.isValidIndex(groupId)) {
            AudioItem item = playlist.getItem(groupId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, groupId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(Menu.FIRST + 0, groupId, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(Menu.FIRST + 1, groupId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(Menu.FIRST + 2, groupId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(Menu.FIRST + 3, groupId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                        requestSetRingtone(pendingPermissionRequest, pendingPermissionType);
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Background pass over the playlist that reconciles cache entries with the files on disk and
     * with the service's playback state. It returns a Boolean telling whether anything changed,
     * which onPostExecute uses to redraw the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio251779 activity;

        @Override
        protected Object doInBackground(Object[] param) {
            boolean result = false;
            final Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cache = activity.audioCacheService;
            if (currentPlaylist != null && cache != null) {
                // Queued downloads are restarted only while the network is connected.
                boolean playEnabled = NetworkState.isConnected();
                final AudioService player = activity.audioService;
                if (player != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // When the service holds another playlist, the empty item is used so that no
                    // row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int itemCount = currentPlaylist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean current = item.matches(currentItem);
                            // A downloaded flag is cleared when the file is gone. An entry in
                            // DOWNLOADED state without the flag gets the flag if its file exists,
                            // and is reset to NONE otherwise.
                            if (cache.contains(filename)) {
                                CacheItem cacheItem = cache.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    boolean available = activity.isCachedFilePresent(cache, cacheItem.fileName);
                                    if (!available) {
                                        cache.setCached(filename, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean streamable = activity.isCachedFilePresent(cache, cacheItem.fileName);
                                    if (streamable)
                                        cache.setCached(filename, true);
                                    else
                                        cache.setState(filename, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                                // A QUEUED entry is queued again. A PLAYING or STREAMING entry
                                // that is not the current track of the current playlist is marked
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (playEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Download anything queued
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cache.queueDownload(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Stop anything playing or streaming
                                    if (!isCurrentPlaylist || !current) {
                                        cache.setState(filename, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged otherwise.
                            if (isCurrentPlaylist && current) {
                                // Set the service status to playing or streaming
                                if (player.isPlaying()) {
                                    cache.setState(filename,
                                            player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (player.isPaused()) {
                                    cache.setState(filename, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached flag and DOWNLOADED state are
                    // reconciled with the disk; continue skips entries that need no change, so
                    // they do not set result.
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (cache.contains(filename)) {
                                CacheItem cacheItem = cache.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    boolean available = activity.isCachedFilePresent(cache, cacheItem.fileName);
                                    if (available)
                                        continue;
                                    cache.setCached(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean streamable = activity.isCachedFilePresent(cache, cacheItem.fileName);
                                    if (streamable)
                                        cache.setCached(filename, true);
                                    else
                                        cache.setState(filename, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object object) {
            // The background result arrives boxed. The rows redraw only for a task that was not
            // cancelled, that changed something, and whose activity still has its list.
            Boolean result = (Boolean) object;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
