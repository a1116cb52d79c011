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
 * Acts as click listener for the control buttons and as the PlaylistAdapter's row-click and
 * context-menu listener, so each row tap and menu choice ends up in onItemClick,
 * onCreateContextMenu or onContextItemSelected here.
 */
public class Shoutcastradio_1627134769_d26b15bc22 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on a fresh start and consumed once, by refreshPlaylistView or onServiceConnected, whichever
     * finds both playlist and service first; both reset it to -1 so a later refresh does not
     * restart playback.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * When true, the first track is started once playlist and service are both available;
     * refreshPlaylistView and onServiceConnected clear it after acting, and onCreate sets it
     * false.
     */
    private boolean resumeFromStart;
    private Playlist playlist;
    /**
     * Set when dialog 2 (track info) is shown and cleared by its OK button or by cancelling it;
     * saved with the instance state so a recreated activity knows the dialog text still matters.
     */
    boolean showingTrackInfo;
    /**
     * The item a track info lookup is running for, or null. Saved as a Parcelable; a non-null
     * value on restore makes onCreate use a max age of 0 when it starts a playlist load.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Text shown by dialog 2, one field per section; onPrepareDialog hides a section whose string
     * is null or empty, and onSaveInstanceState stores every field so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, restored by a posted scrollTo in
     * onPrepareDialog; showTrackInfo and prepareTrackInfoDialog reset it to 0 so new content opens
     * at the top.
     */
    int trackInfoScrollY;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The running lookup task behind dialog 3; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoHolder cacheTask;
    /**
     * A stream uri that isNewBadHtml compares against: when a live item's uri equals it, preparing
     * dialog 3 shows the info dialog with StreamInfo.empty() instead of starting a StreamInfoTask.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found so it can be
     * saved and restored; the Stopped state and the now-playing handler compare it with the
     * no_track string to decide whether to blank the line.
     */
    private String statusText;
    /**
     * Result of Playlist.isExpandable for this station's track arrays; when true, onStop saves the
     * playlist, onRestart reloads or re-expands it, and onCreate loads through the playlist
     * manager instead of building in place.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * replays it once the item is found, and hideRefreshAction clears it.
     */
    private boolean progressActionPending;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it from
     * playlistExpandable, or it comes back from the saved bundle.
     */
    private boolean refreshNeeded;
    private CacheSyncTask cacheSyncTask;

    private static boolean firstRunPending = true;

    /**
     * Created and registered in onStart, unregistered and nulled in onStop, so a null receiver
     * field means no registration is active; the same holds for the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Ringtone kind of a pending set-ringtone request, 1 ringtone, 2 notification sound, 3 alarm,
     * matching the context-menu group ids; it is also the permission request code, so
     * onRequestPermissionsResult can tell the kinds apart. -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the row the pending ringtone request is for, passed as the first argument
     * of setRingtone; -1 when nothing is pending. Each end of the permission flow resets this and
     * permissionRequestCode together.
     */
    private int pendingRingtoneType = -1;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the material parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;
    /**
     * applyThemeColor, called at the end of onCreate, replaces both colors; the initial value
     * survives only when -1 is passed and no toolbar theme attribute resolves.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Toolbar color from onToolbarSwatchReady, applied as the controls' background.
     */
    private int toolbarColor;
    /**
     * Gate the context-menu entries for ringtone, notification sound, alarm sound and share:
     * onCreateContextMenu adds an entry only when its flag is true, and onContextItemSelected
     * checks the flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareIcon = true;
    /**
     * Display rotation read in onCreate, -1 when no default display is available.
     */
    private int displayRotation = -1;

    /**
     * Request code for the system write-settings screen, kept apart from the permission request
     * codes 1 to 3 that onRequestPermissionsResult uses.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1627134769_d26b15bc22_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lower-cases the literal and appends a suffix, so the result is radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Class names come from a string-array resource and are handed to the base activity.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Index of the station, filled from StationNames.getDefaultIndex in onCreate while still -1;
     * both share actions fall back to its name when no track text is available.
     */
    int stationId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched here, before onStart registers any receiver with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1627134769_d26b15bc22_activity_title);
        // Swaps in the radio controls layout. With View.NO_ID the inflated root keeps the id from
        // its own layout instead of taking the stub's id, and the stub is hidden if inflation
        // yields no view.
        ViewStub container = (ViewStub) findViewById(R.id.music_controls);
        if (container != null) {
            container.setLayoutResource(R.layout.radio_controls);
            container.setInflatedId(View.NO_ID);
            View v = container.inflate();
            if (v == null)
                container.setVisibility(View.GONE);
        }

        // Each button is looked up only while its field is still null and then wired to onClick; a
        // button missing from the layout is skipped rather than failing.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Only the listener is attached here; the seekBar field itself is filled in onStart and
        // cleared in onStop.
        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            seekBarView.setOnSeekBarChangeListener(seekListener);
        }
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, which saves
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);
        boolean scrollToCurrent = false;
        // Restores what onSaveInstanceState wrote. A non-null trackInfoItem means a lookup was
        // pending, which sets scrollToCurrent and later forces a playlist no older than 0 ms.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                scrollToCurrent = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text again and pushes it into the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after a
        // rotation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;
        // While the playlist manager reports a load in progress, no second request is made and the
        // result arrives through PlaylistManagerReceiver. Expandability is computed here only on a
        // fresh start, because a recreated instance restored it from the bundle.
        if (Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1627134769_d26b15bc22_track_types, R.array.Shoutcastradio_1627134769_d26b15bc22_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running gets its progress indicator back.
            if (Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable lists are loaded through the manager service, starting with the saved
            // JSON file; other lists are built synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1627134769_d26b15bc22_track_types, R.array.Shoutcastradio_1627134769_d26b15bc22_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // While a track info dialog is showing or a lookup was under way, the max age is 0
                // ms, the strictest limit. Otherwise a saved list up to one day old may be
                // accepted.
                long maxAge = showingTrackInfo || scrollToCurrent ? 0 : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            } else {
                // Uses the same name, source, repeat mode and owner class as startPlaylistExpand,
                // with shuffle from getShuffleMode, so both paths describe the list the same way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1627134769_d26b15bc22/radio_playlist_9";
                builder = builder.addTracks(this, R.array.Shoutcastradio_1627134769_d26b15bc22_track_files, R.array.Shoutcastradio_1627134769_d26b15bc22_track_titles, R.array.Shoutcastradio_1627134769_d26b15bc22_track_descriptions, R.array.Shoutcastradio_1627134769_d26b15bc22_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // refreshPlaylistView attaches the adapter at once and may start auto-play if the
                // service is already bound.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColor derive the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Tints the play, pause and stop icons with SRC_IN and colors the title and time text with
     * themeColor. With color -1 the toolbar theme's text color is used when the theme attribute
     * resolves; any other value is taken as is. accentColor starts equal to themeColor and is
     * replaced by the theme's accent when a toolbar theme exists. Views missing from the layout
     * are skipped.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);

        // Main buttons
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(themeColor);

        TextView time = findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(themeColor);

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * After the base class's own work the content ad is loaded again into the same layout.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A toolbarColor of -1 leaves the controls' background alone; menuColor goes to
     * applyThemeColor, where -1 again means derive the color from the theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int menuColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColor(menuColor);
    }

    /**
     * Both buttons share clickHandler, which tells OK from Cancel by its which argument;
     * dismissing by back or outside touch calls cancelHandler instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        dialog.show();
    }


    @Override
    public void onPause() {
        // Saves the scroll position and a snapshot of the playback state while the activity is
        // still intact.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * A named preferences file, separate from getPreferences, holding REPEAT_MODE and
     * PLAYLIST_MODE, so any component opening the same name reads the same modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service first, then to the activity's playlist, then stores its enum
     * name under REPEAT_MODE with a synchronous commit, which PlaylistManagerReceiver reads back
     * when a new list arrives. The toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Precedence: the PLAYLIST_MODE preference, then the activity's playlist, then the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException. Example: no preference and no playlist but a bound service in
     * SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The activity's playlist and the service's playlist may be different objects, so both get the
     * mode, and the preference keeps it for lists built later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Save the values
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    /**
     * Asks the manager service to build the playlist from the four resource arrays and save it to
     * the JSON file afterwards. The empty list is published through the static setCurrentPlaylist
     * before startService is called. The answer comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both hide the progress action shown at the end.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1627134769_d26b15bc22/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1627134769_d26b15bc22_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1627134769_d26b15bc22_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1627134769_d26b15bc22_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1627134769_d26b15bc22_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627134769_d26b15bc22_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only sets
     * progressActionPending. Example: onCreate calls it before onCreateOptionsMenu, the item is
     * null, the flag becomes true, and onCreateOptionsMenu calls this again to show the progress.
     */
    private void showRefreshAction() {
        boolean progressImmediately = true;
        if (refreshMenuItem != null) {
            progressImmediately = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressActionPending = progressImmediately;
    }

    /**
     * Collapses the refresh action if the item exists and drops the pending flag in any case, so a
     * later menu rebuild does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActionPending = false;
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeInMillis. The
     * answer is PLAYLIST_LOADED, handled in place, or PLAYLIST_NOT_LOADED, which leads to
     * startPlaylistExpand. onCreate passes 0 or one day, onRestart one day.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627134769_d26b15bc22_playlist.json");
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Stores the first fully visible row under listIndex, and with a playlist also its playback
     * state name and current index, in this activity's own preferences.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example in
     * an empty list, and that is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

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
     * Scrolls to the row stored by saveListState, or to 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * scroll. With a bound service and a playlist it handles pending auto-play: the requested
     * track starts when the service is stopped, or when it is paused on a different list. Example:
     * service paused on this same list and autoPlayTrack 2, so nothing starts and the paused track
     * stays.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1627134769_d26b15bc22));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused and not the same
                // list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Nothing more to do unless a start from the first track is pending.
                if (!resumeFromStart)
                    return;
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            resumeFromStart = false;
        }
    }

    /** The track info helpers: the finished task is let go. */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    /** No item is waiting for track info any more. */
    void resetTrackInfoState() {
        trackInfoItem = null;
    }

    /**
     * Starts a new info dialog at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives the finished lookup. The task and item fields are cleared at once and the UI work
     * is posted to the handler: progress dialog 3 is removed, the text fields are composed and
     * dialog 2 is shown. Example: item title Station with song title Song gives Station, two line
     * separators, then Song. A metrics object equal by reference to StreamInfo.empty() keeps only
     * the item title and leaves the stats section empty.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metrics) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Shoutcastradio_1627134769_d26b15bc22.this.removeDialog(3);
                    String shoutcast_info = "";
                    String eol = System.getProperty("line.separator");
                    if (metrics != null && metrics != StreamInfo.empty()) {
                        trackInfoTitle = metrics.getSongTitle().length() > 0 ?
                                item.title + eol + eol + metrics.getSongTitle() :
                                item.title;
                        // Status 0 gives the offline string and any other value the online one;
                        // current and unique listeners, peak, maximum and bitrate follow, each on
                        // its own line.
                        shoutcast_info = getString(metrics.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners, metrics.currentListeners, metrics.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners, metrics.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners, metrics.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate, metrics.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast_info;
                    // Stream lookups carry no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks the time view up only while the field is null; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Does nothing unless the service plays this activity's playlist. The title is set only while
     * trackTitleView is null, which is the case after playTrack or onStop clear it. A position of
     * -1 shows 0:00. While playing, any queued progressRunnable is removed before one is posted
     * for 1000 ms, so only one tick chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ?
                        TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Merges the selection and state of the service's playlist into the given playlist and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches the current one, the new list keeps its
                // own selection; otherwise the service list must be the same playlist as the new
                // one, or the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only if it points at the item the service is
                    // actually on; otherwise the current item is looked up in the new list, first
                    // by item and then by uri. Example: service index 4 names another track while
                    // its current item sits at index 2 of the new list, so 2 is selected.
                    int serviceSelected = servicePlaylist.getCurrentIndex();
                    if (serviceSelected == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceSelected), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceSelected = newPlaylist.indexOf(currentItem);
                            if (serviceSelected == -1)
                                serviceSelected = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            serviceSelected = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own selection.
                    if (newPlaylist.isValidIndex(serviceSelected))
                        newPlaylist.setCurrentIndex(serviceSelected);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The service gets the new list even when it had none, together with the player type
            // value 3 that onStart also sends with the bind intent.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored while the service
     * plays a different playlist, so another list's playback does not drive this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
                String ps = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
                intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(ps);
                switch (playbackState) {
                    // Preparing shows the pause button early, stops any pause blink with the time
                    // left visible, and resets bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar may be null here if onStart has not run since onStop, so it is
                        // looked up again.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress tick.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the elapsed time blink until another state stops the timer.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show playback state, so the whole list is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped is blanked, unless the current title is null or no_track, in which case
                // the new text is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
                // The error message replaces the title line; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * statusText is set even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Applies playlist-manager results. isPlaying is computed before the field is replaced, so it
     * compares the service's list with the old playlist: true when the service had no list or the
     * same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager's current playlist is the result; a null result leaves the old list
                // in place.
                Playlist newPlaylist = Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Repeat restarts at the saved mode, else OFF, for a freshly loaded list, and
                    // shuffle is taken from getShuffleMode.
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Selection and state are merged from the service before the adapter sees the
                    // list.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the list back, so the restored repeat and shuffle modes are in the
                    // saved file.
                    savePlaylistToFile();
                    // When the service was on the old list or had none, it is given the new object
                    // as well.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on this list gets the time blink back.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving, since startPlaylistExpand
                // asked the manager to save after expanding, and without the UI refresh and blink
                // restart.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the result is null, so the progress action ends with every
                // expansion result.
                hideRefreshAction();
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * True unless the telephony service exists and reports PHONE_TYPE_NONE; a null
     * TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    /**
     * Compares with MEDIA_MOUNTED, so a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * what is the playlist index and ringtoneType a RingtoneManager type. Checks run in order:
     * storage mounted, a playlist, a valid index with an item, not a live stream, and for
     * TYPE_RINGTONE a phone radio; each failure shows a long toast. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int what, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(what))
                    item = playlist.getItem(what);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * First step of the ringtone chain. type is the kind 1 to 3 and what the playlist index; both
     * are stored so the permission callbacks can finish the request. With the storage permission
     * already granted the ringtone is set at once and the fields cleared. Otherwise the permission
     * is requested with type as request code, after a rationale dialog when the platform asks for
     * one.
     */
    private void setRingtoneWithPermission(final int type, int what) {
        permissionRequestCode = type;
        pendingRingtoneType = what;
        int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code; Cancel, any other
                        // button or dismissing the dialog clear both pending fields.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1627134769_d26b15bc22.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Kinds map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; other
            // values do nothing before the fields are cleared.
            switch (type) {
                case 1:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Used when writing system settings is not allowed. Stores the pending request and asks for
     * confirmation; OK opens the system screen for this package with REQUEST_WRITE_SETTINGS, and
     * onActivityResult continues the chain.
     */
    private void setRingtoneOrWriteSettings(int type, int what) {
        permissionRequestCode = type;
        pendingRingtoneType = what;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * The grant is read from canWriteSettings, not from resultCode. With it and a pending request
     * the chain moves on to the storage permission step; without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds set by setRingtoneWithPermission. An empty
     * grantResults array counts as denied. The pending fields are cleared for every request code,
     * including those handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Builds share text wrapped in the listening_to string. Example: title "Song", artist "A",
     * year "1999" gives "Song (A, 1999)", and title "Song" with only album "B" gives "Song (B)". A
     * shareable URI is appended after a space. With no title the URI alone is used, and with
     * neither the result is empty, not wrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details follow the order artist, album, year with comma separators. Example:
                // artist A, album B and year 1999 give Song (A, B, 1999); only year 2001 gives
                // Song (2001).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The uri is appended only when the item reports a shareable uri.
                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        // The listening_to format wraps the text only when there is some; an item with neither
        // title nor uri gives an empty string, which both share paths replace with the station
        // name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * True only when the service is bound, a playlist exists and the service's list is the same
     * playlist; receivers, buttons and the seek listener use it to decide whether service state
     * belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * serviceBinding is true from bindService until onServiceConnected, serviceConnected while
     * bound; together they stop onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, read once here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            serviceBinding = false;

            // The controls are refreshed before the playlist reconciliation below.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this playlist without auto-play; a service already on the
                // same list is adopted instead, so activity, adapter and service share one
                // Playlist object.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Pending launches are honoured after reconciliation: an explicit track first,
                // else a start from track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so the next onStart binds again.
            serviceConnected = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    /**
     * Selects the shared cache file, merges this station's own cache file into it, then starts
     * CacheSyncTask to reconcile entries with files on disk and the player's state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Shoutcastradio_1627134769_d26b15bc22_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1627134769_d26b15bc22.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };
    private boolean blinkVisible = false;

    /**
     * Each tick flips the time view between visible and invisible. Used while paused; each stop
     * path sets the view VISIBLE again, since stopping may leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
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
            // The listener gets no service while another playlist plays, so a drag cannot seek
            // that player.
            return isPlayingCurrentPlaylist() ? audioService : null;
        }
    };
    /**
     * Updates bar and time from the service's position and reposts itself every 1000 ms for as
     * long as the service is playing; once it is not, the chain ends until updatePlaybackUi starts
     * another. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * the track info code uses it to touch dialogs after the current callback returns.
     */
    private final Handler handler = new Handler();

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3; serviceBinding blocks a second bind until
        // the connection callback arrives.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start with the local broadcast manager, which
        // delivers only broadcasts sent inside this app; onStop unregisters and nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // onStop cleared seekBar, so it is looked up again before updatePlaybackUi.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        updatePlaybackUi();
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state and refresh flags that onCreate reads. The dialog's scroll
     * position is read from its view only while the dialog is showing; otherwise no value is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Selects index what in the playlist, fetches the row's item through the adapter and, with a
     * bound service, hands over the playlist and starts playback with a TRACK_INDEX intent.
     * Without an adapter item or a service nothing is sent. trackTitleView is cleared so
     * updatePlaybackUi rewrites the title.
     */
    private void playTrack(int what) {
        if (playlist != null)
            playlist.setCurrentIndex(what);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(what);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", what);
            startService(intent);
            trackTitleView = null;
            // When the service is not connected, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot first, then asks the
     * manager to save it to the JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1627134769_d26b15bc22.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1627134769_d26b15bc22_playlist.json");
        Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The pause button shows only while playing and while the service is on this list; otherwise
     * play shows. Example: the service plays another list with isPlaying true, so play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for null and for the uri held in lastBadHtml, true for any other uri.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Share is pinned as an action with its icon when showShareIcon is set, else removed. The
     * refresh item is kept only when refreshNeeded, and a progress request made before the menu
     * existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareIcon) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Playlist refresh
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Pass on the call
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shuffle items set the mode but leave handled false, so the base class also sees them; repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                String message = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Share text precedence: the service's now-playing text plus its shareable uri, then
            // buildNowPlayingText on the playlist's current item, then the station name. A
            // now-playing text equal to no_track is not used.
            case R.id.share: {
                handled = true;
                String data = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        data = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (data.length() > 0)
                            data = data + " ";
                        data = data + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    data = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (data.length() == 0) {
                    String radioStationName = StationNames.getName(this, stationId);
                    data = getString(R.string.listening_to, radioStationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(intent);
                break;
            }
            // Saves the scroll position, starts a fresh expansion with progress, and logs the
            // refresh.
            case R.id.refresh: {
                handled = true;
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1627134769_d26b15bc22");
                break;
            }
            default:
                break;
        }
        // Handle any other menu items
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and closing it clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running lookup and removes the dialog,
     * so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * For dialog 2, each of the five sections is shown with its text, or hidden with its heading
     * and rule when the text is null or empty; an empty title shows track_has_no_title. For dialog
     * 3, preparing the dialog starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, so it runs after the
                        // current pass has set the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use StreamInfoTask with a
                // Shoutcastradio_1627134769_d26b15bc22_DownloadListener, unless the uri equals
                // lastBadHtml, in which case info is shown at once with empty stream data.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1627134769_d26b15bc22_DownloadListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                trackInfoItem = item;
                final AudioItem finalItem = item;
                // Other items report to a Shoutcastradio_1627134769_d26b15bc22_TrackInfoCallback;
                // assets are read through a file descriptor, anything else by uri.
                final TrackInfoCallback originalListener = new Shoutcastradio_1627134769_d26b15bc22_TrackInfoCallback(this, finalItem);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(originalListener);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or empty
                        // folder opens the uri unchanged. Without a playlist the default audio
                        // folder is used.
                        String assetPath = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
                        if (assetPath != null && !"".equals(assetPath))
                            filename = assetPath + "/" + filename;
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(originalListener);
                    trackInfoTask = remoteTrackInfoTask;
                    remoteTrackInfoTask.execute(item.uri);
                }
            } else {
                // With no item the progress dialog is removed on a later turn of the main thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled before the activity goes away; a cancelled AsyncTask does
        // not call onPostExecute.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. The status read from the manager decides: EXPANDED
        // starts a new expansion, SAVED reloads the file if it is under a day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager reports a save already running.
        if (playlistExpandable && !Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.isSaving(this))
            savePlaylistToFile();
        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // serviceBinding covers a bind still waiting for its callback, which is unbound as well.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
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
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        // Cached view references are dropped so onStart and the setters look them up again;
        // hideRefreshAction also clears any pending progress request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id chooses the action and the item id is the playlist index that
     * onCreateContextMenu put there. Groups 1 to 3 start the ringtone chain: straight to the
     * storage permission step when settings can be written, else via the write-settings screen
     * first. An item id of -1 or an unknown group goes to the base class; handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, which);
                        } else {
                            setRingtoneOrWriteSettings(1, which);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, which);
                        } else {
                            setRingtoneOrWriteSettings(2, which);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, which);
                        } else {
                            setRingtoneOrWriteSettings(3, which);
                        }
                    }
                    break;
                // Share uses the row's text, or the station name when the row yields none.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(which);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String radioStationName = StationNames.getName(this, stationId);
                                    nowPlayingText = getString(R.string.listening_to, radioStationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play, for downloadable non-live rows: a PLAY intent with this
                // index, the playlist id and the manager prefix is wrapped in a PendingIntent,
                // carrying a nested PendingIntent that asks the manager to load the JSON file. The
                // bound cache service receives the uri and that PendingIntent; without a binding,
                // a DOWNLOAD intent with AUTOPLAY true carries them. Each PendingIntent takes its
                // own code from RequestCodes.next.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            String sAddItem = audioItem.title;
                            Intent pendingIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
                            pendingIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", which);
                            pendingIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                pendingIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", playlist.id);
                            pendingIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.getExtraPrefix());
                            if (sAddItem != null && !sAddItem.isEmpty()) {
                                pendingIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", sAddItem);
                            }
                            Intent pendingIntent2 = Shoutcastradio_1627134769_d26b15bc22_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1627134769_d26b15bc22_playlist.json");
                            PendingIntent pi = PendingIntent.getService(this, RequestCodes.next(), pendingIntent2, 0);
                            pendingIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", pi);
                            PendingIntent retValue = PendingIntent.getService(this, requestCode, pendingIntent, 0);

                            if (retValue != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, retValue);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", retValue);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627134769_d26b15bc22");
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                // Queues a download without playing, for downloadable non-live rows only.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(which);
                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row and log the play.
                case 14:
                case 15:
                    playTrack(which);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627134769_d26b15bc22");
                    break;
                // Pause and stop act only when the row is the current track of the service's list,
                // so playback of another list is not touched.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind: on the current track the player rewinds and the cache's progress is
                // reset; on any other row only the cache's progress is reset, which needs a bound
                // cache service. The list redraws only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            changed = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(which), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(which), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cache entry through the bound service, or through a DELETE intent
                // when not bound.
                case 19:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(which);
                            if (audioItem != null)
                                audioCacheService.delete(audioItem.uri);
                        } else {
                            AudioItem audioItem = playlist.getItem(which);
                            if (audioItem != null) {
                                Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627134769_d26b15bc22");
    }

    /**
     * Every entry uses the row index as item id and a group id naming the action, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int which) {
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, which, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio.
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(1, which, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, which, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, which, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, which, Menu.NONE, R.string.audio_context_menu_share);

        }
    }

    /**
     * Controls act on the service only when it plays this list; prev and next otherwise move the
     * playlist's own selection and redraw it, and without a playlist show an error toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    boolean samePlaylist = isPlayingCurrentPlaylist();

                    if (samePlaylist) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case R.id.next:
                    samePlaylist = isPlayingCurrentPlaylist();
                    if (samePlaylist) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                // Play hands the current playlist over and starts from its current index, or 0
                // without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1627134769_d26b15bc22");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Shuffle toggles on the stored mode; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, starting from OFF when the playlist or its mode is null.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reconciles the cache entry of each track in the playlist on a background thread. The
     * activity's playlist, player and cache service are read once at the start. The result is a
     * Boolean that is true when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1627134769_d26b15bc22 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            final AudioService player = activity.audioService;
            final AudioCacheService cache = activity.audioCacheService;
            boolean changed = false;
            if (currentList != null && cache != null) {
                // Re-queuing is allowed only while NetworkState reports a connection.
                boolean downloadPermissionOk = NetworkState.isConnected();
                if (player != null) {
                    boolean currentPlaylist = currentList.isSamePlaylist(player.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty() instead of
                    // the service's item.
                    AudioItem current = currentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int nTracks = currentList.size();
                    for (int withPath = 0; withPath < nTracks && !isCancelled(); withPath++) {
                        AudioItem item = currentList.getItem(withPath);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean trackIsCurrent = item.matches(current);
                            if (cache.contains(fromUri)) {
                                CacheItem cacheItem = cache.getCacheItem(fromUri);
                                // A saved entry whose file is gone is marked unsaved.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = (new File(cache.getCachePath(cacheItem.fileName))).exists();
                                    }
                                    if (!fileExists) {
                                        cache.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download whose file exists is marked cached, and
                                    // one whose file is gone drops back to NONE; either way counts
                                    // as a change.
                                    boolean fileExists = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = (new File(cache.getCachePath(cacheItem.fileName))).exists();
                                    }
                                    if (fileExists) {
                                        cache.setCached(fromUri, true);
                                    } else {
                                        cache.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the entry fetched before these updates.
                                // Queued entries are queued again when connected; a PLAYING or
                                // STREAMING entry that is not the current track becomes STOPPED.
                                CacheItem.CacheState savedCacheState = cacheItem.state;
                                if (downloadPermissionOk && savedCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if (savedCacheState == CacheItem.CacheState.PLAYING || savedCacheState == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !trackIsCurrent) {
                                        cache.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is then set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (currentPlaylist && trackIsCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cache.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run.
                    int nTracks = currentList.size();
                    for (int track = 0; track < nTracks && !isCancelled(); track++) {
                        AudioItem item = currentList.getItem(track);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cache.contains(fromUri)) {
                                CacheItem cacheItem = cache.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = (new File(cache.getCachePath(cacheItem.fileName))).exists();
                                    }
                                    if (!fileExists) {
                                        cache.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = (new File(cache.getCachePath(cacheItem.fileName))).exists();
                                    }
                                    if (fileExists) {
                                        cache.setCached(fromUri, true);
                                    } else {
                                        cache.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // A cancelled task or an unchanged result leaves the list as it is.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
