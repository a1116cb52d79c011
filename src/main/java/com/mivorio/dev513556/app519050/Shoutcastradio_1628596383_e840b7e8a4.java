/*
 * Shows a list of radio stations or tracks, plays them through a bound audio service, and keeps an
 * audio cache service in step with what is shown. onCreate either builds the Playlist straight
 * from resource arrays or asks the playlist manager service to load or expand one;
 * PlaylistManagerReceiver then installs the result, pushes it into the audio service and rebinds
 * the RecyclerView adapter. Playback requests go to the audio service as intents, and its state
 * broadcasts come back through AudioServiceReceiver, which updates the buttons, seek bar, title
 * and blinking time label only while the service plays this same playlist. onStart binds both
 * services and registers three local receivers, and onStop undoes each of those steps, so the two
 * must stay paired. Context menu items dispatch on group id to ringtone permission flows, sharing,
 * a two-stage track info dialog, and cache download, cancel, reset and delete actions.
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

public class Shoutcastradio_1628596383_e840b7e8a4 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sFirstRun = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	// values to restore state
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Like PLAYLIST_MODE above, this key lives in the getPrefs file and holds an enum name() that
	 * is read back with valueOf, so renaming a RepeatMode constant makes an old stored value throw
	 * when the playlist receiver reads it.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * PLAYER_STATE, CURRENT_TRACK and LIST_INDEX are written by saveScrollState into
	 * getPreferences, which is a different store from getPrefs; of the three, only LIST_INDEX is
	 * read back here, by restoreScroll.
	 */
	private static final String PLAYER_STATE = "playerState";
	/**
	 * The TRACK_INFO_* keys carry the text of the result dialog across recreation:
	 * onSaveInstanceState writes them and onCreate reads them back before the managed dialog is
	 * shown again.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * SHOWING_TRACK_INFO is true while the result dialog is up; GETTING_TRACK_INFO holds the
	 * Parcelable item whose info was still being fetched, and its presence alone marks a pending
	 * fetch in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Keeps lastBadHtml across recreation so that isNewBadHtml still skips a repeat stream query
	 * for the same uri after a rotation.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Saved from refreshShowing, meaning the spinner was requested before the refresh menu item
	 * existed, so onCreateOptionsMenu must expand it once the menu is built.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String STATUS_TEXT = "StatusText";
	private static final String LIST_INDEX = "listIndex";

	// audio service actions and extras
	private static final int SHOUTCAST_PLAYER_TYPE = 3;
	/**
	 * ACTION_AUDIO_START is used only as the action of the bind intent in onStart, and
	 * ACTION_AUDIO_PLAY only for the play PendingIntent handed to the cache service in context
	 * group 11; other play requests use audioService.getPlayAction().
	 */
	private static final String ACTION_AUDIO_START = "com.mivorio.dev513556.app519050.audio.action.START";
	private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev513556.app519050.audio.action.PLAY";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev513556.app519050.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev513556.app519050.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev513556.app519050.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT";
	/**
	 * Local broadcasts from the audio service; AudioServiceReceiver handles all five but drops
	 * each of them when isActivePlaylist is false.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev513556.app519050.broadcast.ERROR";
	/**
	 * EXTRA_STATE carries a PlaybackState name that is parsed with valueOf, and
	 * EXTRA_SEEK_POSITION carries the position that feeds both the seek bar and TimeFormatter.
	 */
	private static final String EXTRA_STATE = "com.mivorio.dev513556.app519050.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev513556.app519050.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE";

	// audio cache actions and extras
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD";
	/**
	 * Cache actions are sent as intents only when audioCacheService is not bound; with a bound
	 * service the same work goes through direct method calls on it.
	 */
	private static final String ACTION_CACHE_DELETE = "com.mivorio.dev513556.app519050.AudioCache.action.DELETE";
	/**
	 * EXTRA_AUTOPLAY_INTENT carries the play PendingIntent built in context group 11, sent
	 * together with EXTRA_AUTOPLAY set to true; a plain download sends EXTRA_AUTOPLAY false and no
	 * intent.
	 */
	private static final String EXTRA_FROM_URI = "com.mivorio.dev513556.app519050.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev513556.app519050.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT";

	// playlist manager actions and extras
	private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.action.LOAD";
	/**
	 * Playlist manager actions; the matching broadcasts below are registered in onStart and
	 * handled by PlaylistManagerReceiver.
	 */
	private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_BROADCAST_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_SAVED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_EXPANDED = "com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_BROADCAST_ERROR = "com.mivorio.dev513556.app519050.Shoutcastradio_1628596383_e840b7e8a4.PlaylistManager.broadcast.ERROR";
	/**
	 * Each load, expand and save intent built in this activity passes the same json file name
	 * under this key, so all three work on one file.
	 */
	private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	/**
	 * Holds a PlaylistStatus name; of the statuses, only ERROR_EXPANDING changes anything here, by
	 * hiding the spinner.
	 */
	private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";

	// ringtone service actions and extras
	private static final String RINGTONE_SET = "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR";

	// getting track info
	private static final int TRACK_INFO_DIALOG = 3;
	/**
	 * Ids for the managed showDialog/removeDialog API: TRACK_INFO_DIALOG (3) is the progress
	 * dialog shown while fetching, SHOW_TRACK_INFO_DIALOG (2) shows the finished result.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	/**
	 * Item whose info is being fetched; non-null means a fetch is outstanding, and it is saved
	 * across recreation so onPrepareDialog can start it again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, cancelled by the progress dialog's cancel listener and in onDestroy, and
	 * nulled by beginTrackInfo and hideTrackInfoProgress.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so that a write made on another thread is seen when isNewBadHtml compares it with a
	 * stream uri on the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Station index passed to StationNames for the fallback share text; it starts at -1 and
	 * onCreate replaces that with the default index.
	 */
	int adapterPosition = -1;

	// requesting permission to save sounds as ringtones
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * These codes serve both as permission request codes and as switch keys in requestRingtoneSet
	 * and onRequestPermissionsResult: 1 is ringtone, 2 notification sound, 3 alarm sound.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * permissionRequestCode and pendingPermissionItem hold one pending ringtone request across the
	 * dialogs, the permission prompt and the settings screen; -1 means none, and paths that finish
	 * or abandon a request reset both.
	 */
	private int permissionRequestCode = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarSwatch;
	/**
	 * Tint for the control icons and text as ARGB; 0xDFFFFFFF is white with alpha 0xDF (223 of
	 * 255) until applyToolbarColor sets a themed value.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarColorDark = 0xDFFFFFFF;
	/**
	 * audioBound is true from onServiceConnected until onStop; audioBindPending marks a
	 * bindService call that has not connected yet, so onStart does not bind twice and onStop still
	 * unbinds.
	 */
	private boolean audioBound = false;
	private boolean audioBindPending = false;
	/**
	 * These three flags are false and never set in this class, so context groups 1 to 3 are never
	 * added to the menu and their handlers return at the first check.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share item in the toolbar or removes it.
	 */
	private boolean shareActionAllowed = true;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand,
	 * rather than one built in place from the arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Inflated by onCreateDialog for SHOW_TRACK_INFO_DIALOG and filled from the trackInfo fields
	 * in onPrepareDialog; its scroll view offset is saved on recreation.
	 */
	private View trackInfoView;
	/**
	 * Set by beginTrackInfo when the result dialog is shown, and cleared by the dialog's OK and
	 * cancel handlers.
	 */
	boolean showingTrackInfo;
	private boolean activityPaused;
	/**
	 * refreshShowing means the spinner should be expanded but the menu item did not exist yet;
	 * refreshNeeded decides whether the refresh item stays in the menu at all.
	 */
	private boolean refreshShowing;
	private boolean refreshNeeded;
	/**
	 * Flipped on each labelBlinker tick, so the time label alternates between visible and
	 * invisible.
	 */
	private boolean labelVisible = false;
	/**
	 * Created with the thread that constructs the activity, so runnables posted to it run on the
	 * main thread; used to remove dialogs and show results from task callbacks.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Scroll offset of the info dialog's scroll view; read live in onSaveInstanceState, restored
	 * in onCreate, and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Last text given to setTrackTitle; it is kept even when the title view is missing, saved
	 * across recreation, and compared with no_track by the receivers.
	 */
	private String statusText;
	private int displayRotation = -1;
	/**
	 * The playlist shown in the list; it may be replaced by the service's own instance in
	 * onServiceConnected, or by a loaded or expanded playlist from the manager.
	 */
	private Playlist playlist;
	private TrackInfoHolder pendingAdapterHolder;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * null means it is not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set from the bindService result, so it is true as soon as the bind succeeds, before the
	 * connection callback delivers audioCacheService.
	 */
	private boolean cacheBound;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;

	// when sorting or shuffling
	private boolean needsPlaylistRefresh;
	/**
	 * Index from the AutoPlayTrack launch extra, -1 for none; whichever of refreshPlaylistView and
	 * onServiceConnected first has both a playlist and the service consumes it.
	 */
	private int autoPlayTrack = -1;

	// audio controls
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Nulled in onStop and looked up again in onStart and in the Stopped broadcast branch.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getResources().getString(R.string.Shoutcastradio_1628596383_e840b7e8a4_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Wires the controls first, then restores dialog and refresh state, because whether track info
	 * was showing decides the max age of the playlist load below. Binding and receiver
	 * registration are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained here because every receiver registration in onStart and unregistration in
		// onStop goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1628596383_e840b7e8a4_activity_title);

		// With View.NO_ID the inflated root keeps the id given in its own layout.
		ViewStub controlStub = findViewById(R.id.music_controls);
		// A stub that is not found is skipped; the button lookups below search the whole view tree
		// either way.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up only while still null and its clicks go to onClick; a missing
		// view just leaves that control without a listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// Seek bar changes go to seekListener, which reaches the service only while this playlist
		// is the active one.
		SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
		seekBar = seekBarView;
		if (seekBarView != null) {
			seekBarView.setOnSeekBarChangeListener(seekListener);
		}

		recyclerView = findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it can skip re-measuring itself on them.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
		// adapterPosition is -1 on every new instance, so this always picks the default station
		// index during onCreate.
		if (adapterPosition == -1) {
			adapterPosition = StationNames.getDefaultIndex(this);
		}

		// trackInfoPending becomes true if the result dialog was showing or a fetch was in flight;
		// either one forces a fresh playlist load below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			// A non-null item means the progress dialog was up; the platform re-creates the
			// managed dialog, and onPrepareDialog then starts the fetch again for this item.
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Putting the saved status back in the title view before any broadcast from the
			// service arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshShowing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Only a fresh launch reads the autoplay index; after recreation the field keeps its
			// initial -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistRefresh = false;

		// build the playlist here unless the playlist manager is already working on it
		if (!Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the playlist is expandable depends only on the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628596383_e840b7e8a4_track_types, R.array.Shoutcastradio_1628596383_e840b7e8a4_track_files);
			if (playlistExpandable) {
				refreshNeeded = true; // show the refresh action
				// A max age of 0 forces a reload when track info was showing or pending; otherwise
				// a saved playlist up to 24*60*60*1000 = 86,400,000 ms, one day, old is accepted.
				startPlaylistLoad(showingTrackInfo || trackInfoPending ? 0 : 24*60*60*1000L); // reload if track info shown
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so the list is shown at once without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Shoutcastradio_1628596383_e840b7e8a4/radio_playlist_49";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Shoutcastradio_1628596383_e840b7e8a4_track_files,
						R.array.Shoutcastradio_1628596383_e840b7e8a4_track_titles,
						R.array.Shoutcastradio_1628596383_e840b7e8a4_track_descriptions,
						R.array.Shoutcastradio_1628596383_e840b7e8a4_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle comes from the saved preference, else from an existing playlist or the
				// service, else SEQUENTIAL; repeat always starts OFF here.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = this.getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		} else { // PlaylistManager is loading or expanding
			// A fresh instance recomputes the expandable flag; after recreation the restored
			// values are kept because the manager is still working.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1628596383_e840b7e8a4_track_types, R.array.Shoutcastradio_1628596383_e840b7e8a4_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner is shown only while expanding; a plain load in progress shows nothing.
			if (Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// An argument of -1 makes applyToolbarColor take the text color from the toolbar theme
		// instead of a given ARGB value.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

	/**
	 * Resolves the mode in this order: saved preference, shown playlist, the service's mode, then
	 * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String saved = getPrefs().getString(PLAYLIST_MODE, null);
		if (saved != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(saved);
		}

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
	 * Jumps without animation to the row that saveScrollState recorded, defaulting to 0; it runs
	 * each time refreshPlaylistView sets or swaps the adapter's playlist.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;
		int index = prefs.getInt(LIST_INDEX, 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Records the first completely visible row, falling back to 0 when none is fully visible
	 * (NO_POSITION), plus the shown playlist's playback state name and current index. commit
	 * writes synchronously, so the row is stored before the pause or refresh that called this goes
	 * on.
	 */
	private void saveScrollState() {
		if (layoutManager == null) return;
		int index = 0;

		index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putInt(LIST_INDEX, index);
		if (playlist != null) {
			editor.putString(PLAYER_STATE, playlist.playbackState.name());
			editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
		}

		editor.commit();
	}

	/**
	 * The shared preferences file that holds the shuffle and repeat mode names; a separate store
	 * from getPreferences, which holds the scroll state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * True only when the service is bound, a playlist is shown, and the service holds the same
	 * playlist by isSamePlaylist; the receivers, seekListener and updateControls use it to ignore
	 * playback of any other list.
	 */
	private boolean isActivePlaylist() {
		if (audioService == null) return false;
		if (playlist == null) return false;

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Below API 23 (M) the write-settings grant is implicit, so the result is true; from M on the
	 * user must grant it in system settings.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A null TelephonyManager counts as having a phone, so only a device reporting PHONE_TYPE_NONE
	 * is treated as phoneless.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE, possibly after a rationale
	 * dialog, and returns with the result left to onRequestPermissionsResult, or, when already
	 * granted, sets the sound right away and clears the stored request.
	 */
	private void requestRingtoneSet(int requestCode, final int itemId) {
		permissionRequestCode = requestCode;
		pendingPermissionItem = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK requests the permission, using the stored code; the Cancel
						// button, any other button and cancelling all clear the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Shoutcastradio_1628596383_e840b7e8a4.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode); // asynch - calls onRequestPermissionsResult
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								pendingPermissionItem = -1;
								break;
							}

							default: {
								permissionRequestCode = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingPermissionItem = -1;
					}
				});
				return;
			} else {
				// No rationale needed, so the permission is requested at once and the request
				// fields are kept for the callback.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode); // asynch - calls onRequestPermissionsResult
			}
			return;
		}

		// permission already granted
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND: {
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_SET_ALARM_SOUND: {
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		// Reached only when the permission was already granted; a code outside 1 to 3 matches no
		// case and is just cleared.
		permissionRequestCode = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks for confirmation, then opens the system write-settings screen for this package with
	 * request code 50; onActivityResult picks the stored ringtone request up again on return.
	 */
	private void requestWriteSettings(int requestCode, final int itemId) {
		permissionRequestCode = requestCode;
		pendingPermissionItem = itemId;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri points the settings screen at this app's own toggle.
						intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						pendingPermissionItem = -1;
						break;
					}

					default: {
						permissionRequestCode = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the write settings screen
		if (requestCode == 50) {
			// Back from settings with the grant: continue to the storage permission step if a
			// request is stored; without the grant the request is dropped.
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingPermissionItem != -1) {
					requestRingtoneSet(permissionRequestCode, pendingPermissionItem);
				}
			} else {
				permissionRequestCode = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the first grant result is checked because a single permission is requested; a denial
	 * simply drops the request, and the fields are cleared after every code, including codes
	 * passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Checks storage, the playlist, a valid item, that the item is not a live stream, and for
	 * ringtones that the device has a phone, toasting the first failure; on success it starts
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// isValidIndex guards getItem, so an out-of-range position yields the
				// could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException, so callers must pass only those three.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Asks the playlist manager to load the saved json playlist with the given max age;
	 * PlaylistManagerReceiver installs the playlist on LOADED and starts an expand on NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeInMilliseconds) {
		Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Shoutcastradio_1628596383_e840b7e8a4_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Gives the manager a playlist carrying only name, source, modes and owner through the static
	 * setCurrentPlaylist, then sends the resource array ids to expand from and asks for a save
	 * afterwards. The spinner stays until EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(),
				Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Shoutcastradio_1628596383_e840b7e8a4/radio_playlist_49";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		// Set before the intent is sent; the receiver later reads the result back through
		// getCurrentPlaylist.
		Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.setCurrentPlaylist(builder.build());

		// resources the playlist is expanded from
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628596383_e840b7e8a4_track_files);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628596383_e840b7e8a4_track_titles);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628596383_e840b7e8a4_track_descriptions);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628596383_e840b7e8a4_track_types);

		intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Shoutcastradio_1628596383_e840b7e8a4_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restores the saved scroll, and, once
	 * the service is bound, plays a pending autoplay index if the service is stopped, or paused on
	 * a different playlist. The index is consumed whether or not playback started.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1628596383_e840b7e8a4));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();

		// auto-play the requested track
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, a service paused on this same playlist keeps its pause, while one
				// stopped or paused on another playlist is switched to the requested track.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (needsPlaylistRefresh) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing pending, so return without touching needsPlaylistRefresh.
				return;
			}
			needsPlaylistRefresh = false;
		}
	}

	/**
	 * If the menu item exists the spinner is expanded now and the pending flag cleared; otherwise
	 * refreshShowing stays true so onCreateOptionsMenu expands it later.
	 */
	private void showRefreshAction() {
		refreshShowing = true;
		if (refreshMenuItem != null) {
			refreshShowing = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Collapses the spinner when the item exists and clears the pending flag in every case.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshShowing = false;
	}

	/**
	 * Keeps or removes the share and refresh items; refreshMenuItem is kept only when
	 * refreshNeeded holds, and a spinner requested before the menu existed is expanded here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionAllowed) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}


		// refreshMenuItem is null if we don't show the refresh action
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshShowing) {
				showRefreshAction();
			}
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

	/**
	 * The shuffle items leave handled false and so also reach super; the repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			// The scroll position is saved first so that the rebuilt list can come back to the
			// same row.
			case R.id.refresh: {
				saveScrollState();
				startPlaylistExpand();
				handled = true;

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628596383_e840b7e8a4");
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// Prefers the service's now-playing text plus a shareable uri, then the shown
			// playlist's current item, then the station name; for example a title "Song" with a
			// shareable uri gives listening_to("Song"), a space, then the uri.
			case R.id.share: {
				String nowPlayingText = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						// The placeholder no_track text is never shared as a title.
						if (!trackTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}

				// Fallback when nothing above produced text, naming the station at
				// adapterPosition.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, adapterPosition));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(intent);
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts and adding the uri after a
	 * space when the item is shareable. For example, "Song" with artist "B" and year "1999"
	 * becomes "Song (B, 1999)". An empty title falls back to the uri alone, and a non-empty
	 * result is passed through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title == null) {
				title = "";
			}

			// append album, artist and year in parentheses
			if (title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Separators go only between present parts, so album and year without an artist
				// give "(album, year)" and year alone gives "(year)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}

				nowPlayingText = title;
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves scroll and playback state on each pause so restoreScroll can return to the same row.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollState();
		activityPaused = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityPaused = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// when returning to the activity, get a fresh ad
		if (playlistExpandable) {
			AdManager.refresh();

			// Status EXPANDED runs the expand again and SAVED reloads with a one-day max age of
			// 86,400,000 ms; any other status leaves the playlist alone.
			PlaylistStatus playlistStatus = Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24*60*60*1000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The scroll offset is read live from the dialog view only while it is showing; otherwise no
	 * offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a non-null pending item is stored; a missing key reads back as null in onCreate,
		// which means no fetch was pending.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshShowing);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the audio service with the player type extra and the cache service, registers the
	 * three local receivers, then refreshes the controls. Each step is guarded by its flag or null
	 * check so repeated starts neither bind nor register twice, and onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again from preferences on each start.
		playbackType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, SHOUTCAST_PLAYER_TYPE);
			// BIND_AUTO_CREATE creates the service if needed; audioConnection sets audioBound when
			// the connection arrives.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns false when the service cannot be bound; cacheBound then stays
			// false and the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// register the broadcast receivers
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
			filter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
			filter.addAction(PLAYLIST_BROADCAST_SAVED);
			filter.addAction(PLAYLIST_BROADCAST_EXPANDED);
			filter.addAction(PLAYLIST_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		// updateControls does nothing until the service is bound and plays this playlist.
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and stops the progress ticks.
	 * The title and seek bar views are dropped so later code looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// Unbinds even while the bind is only pending, because bindService was already called and
		// the connection has to be released.
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
		}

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

		// Stops the once-a-second progress ticks that updateControls posts on the time view.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Publishes the shown playlist through the manager's static slot, then asks it to save to the
	 * json file; the SAVED broadcast needs no handling here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Shoutcastradio_1628596383_e840b7e8a4_playlist.json");
		Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Cancels any info fetch and stops the label blinker; the audio service reference is dropped
	 * before super so nothing in this activity uses it afterwards.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		if (labelBlinker != null) {
			labelBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// hands the loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist result) {
		if (audioService != null && result != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service plays something other than the shown playlist, only a service
				// playlist that is the same list as the result goes on; the current index is then
				// carried over, found by the item or, failing that, by its uri.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(result)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					// The service's index is trusted only when the item at it is the one the
					// service reports; otherwise the item is looked up in the result, and -1 means
					// absent or nothing playing.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = result.indexOf(currentItem);
							if (index == -1) {
								index = result.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the result's current index unchanged.
					if (result.isValidIndex(index)) {
						result.setCurrentIndex(index);
					}
				}

				// Whenever the service had a playlist, the result takes on the service's playback
				// state.
				result.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist; the early return above happens only
			// when the service holds a different list.
			audioService.setPlaylist(result);
			audioService.playerType = SHOUTCAST_PLAYER_TYPE;
		}
	}

	/**
	 * LocalBroadcastManager delivers these on the main thread. LOADED and EXPANDED install the
	 * manager's current playlist with the saved repeat and shuffle modes and push it to the
	 * service, NOT_LOADED falls back to expanding, and an ERROR carrying ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean samePlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if (PLAYLIST_BROADCAST_LOADED.equals(action)) {
				// Computed against the old playlist before it is replaced: the service may be
				// updated only if it has no playlist or the same one.
				samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A missing preference defaults to OFF; a stored name that is not a RepeatMode
				// constant throws.
				repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				shuffleMode = getShuffleMode();
				Playlist result = Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Writes the loaded playlist, now carrying the current modes, back to the json
					// file through the manager.
					savePlaylist();

					if (samePlaylist) { // safe to modify the service's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = SHOUTCAST_PLAYER_TYPE;
					}

					updateControls();

					// A paused active playlist should not keep flashing the time label.
					if (audioService != null && isActivePlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (labelBlinker != null) {
							labelBlinker.stop();
						}
					}
				}

			} else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action)) {
				// No usable saved file, so the playlist is expanded from the resource arrays
				// instead.
				startPlaylistExpand();

			} else if (PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
				samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				shuffleMode = getShuffleMode();
				Playlist result = Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (samePlaylist) { // safe to modify the service's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = SHOUTCAST_PLAYER_TYPE;
					}
				}
				// Hidden after EXPANDED whether or not a playlist came back.
				hideRefreshAction();

			} else if (PLAYLIST_BROADCAST_SAVED.equals(action)) {
				// no need to do anything

			} else if (PLAYLIST_BROADCAST_ERROR.equals(action)) {
				String playlistStatusText = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if (playlistStatusText != null) {
					// valueOf throws on an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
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

	/**
	 * Registered for both ringtone broadcasts in onStart but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (RINGTONE_SET.equals(action)) {
				// no need to do anything

			} else if (RINGTONE_ERROR.equals(action)) {
				// no need to do anything
			}
		}

	}

	/**
	 * Updates the controls from audio service broadcasts, dropping every broadcast while the
	 * service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isActivePlaylist()) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateText = intent.getStringExtra(EXTRA_STATE);
				int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws when the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the new title, switches to the pause button, starts flashing
					// the label, and resets the seek bar and time to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (labelBlinker != null && timeCurrentView != null) {
							labelBlinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Playing: {
						updateControls();

						updatePlayPauseButtons(true);
						if (labelBlinker != null && timeCurrentView != null) {
							labelBlinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						if (labelBlinker != null) {
							labelBlinker.stop();
						}
						if (timeCurrentView != null) {
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Stopped resets to 0:00, flashes the label, and blanks the title unless it
					// already shows the no_track placeholder.
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (labelBlinker != null && timeCurrentView != null) {
							labelBlinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default: {
					}
				}
				// Rows are rebound after each state broadcast.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// The same position drives the seek bar when it exists and the time label in
				// either case, formatted by TimeFormatter.
				int progress = 0;
				if (seekBar != null) {
					progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(progress));
				}

			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text shows no_track; text arriving after a stop is blanked unless the
				// title is already no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// ignore now playing text that arrives after playback has stopped
					title = "";
				}
				setTrackTitle(title);

			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {

			} else if (BROADCAST_ERROR.equals(action)) {
				// An error message replaces the title; a null message is ignored.
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// no need to do anything
		}

	}

	/**
	 * On connect, stores the service from the binder's serviceRef, refreshes the controls, and
	 * reconciles playlists: an empty service gets the shown playlist, and a service holding the
	 * same list has its instance adopted by the activity and adapter. A pending autoplay index, or
	 * a refresh, then starts playback.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			audioBindPending = false;

			updateControls();

			if (audioService != null && isActivePlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (labelBlinker != null) {
					labelBlinker.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Both branches turn autoplay off on the service; a service playing a different
				// playlist is left as it is.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = SHOUTCAST_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = SHOUTCAST_PLAYER_TYPE;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// This plays the pending index directly, with no check of whether the service is
				// stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistRefresh = false;
				} else if (needsPlaylistRefresh) {
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}
			}
		}

		// Marks the bind as pending again so that onStop still unbinds.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioBindPending = true;
		}
	};

	/**
	 * On connect, switches the service to audio_cache.dat, merges this activity's own cache file
	 * into it, and starts a CacheSyncTask that reconciles the cache records with the shown
	 * playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Shoutcastradio_1628596383_e840b7e8a4_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Shoutcastradio_1628596383_e840b7e8a4.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// pendingAdapterHolder is cleared; audioCacheService itself is kept until onStop nulls
			// it.
			cacheBound = false;
			pendingAdapterHolder = null;
		}
	};

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Called when the user selects a contextual menu item
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal context menu processing to
	 * proceed, true to consume it here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position given to menu.add in onCreateContextMenu, and the
		// group id picks the action.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		AudioItem audioItem;

		switch (item.getGroupId()) {
			// Groups 1 to 3 ask for the write-settings grant first when it is missing, then for
			// storage permission; both steps resume through the stored request fields.
			case 1: // set as ringtone
				if (!ringtoneAllowed) {
					break;
				}
				if (canWriteSettings()) {
					requestRingtoneSet(REQUEST_SET_RINGTONE, itemId);
				} else {
					requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
				}
				break;

			case 2: // set as notification sound
				if (!notificationAllowed) {
					break;
				}
				if (canWriteSettings()) {
					requestRingtoneSet(REQUEST_SET_NOTIFICATION_SOUND, itemId);
				} else {
					requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, itemId);
				}
				break;

			case 3: // set as alarm sound
				if (!alarmAllowed) {
					break;
				}
				if (canWriteSettings()) {
					requestRingtoneSet(REQUEST_SET_ALARM_SOUND, itemId);
				} else {
					requestWriteSettings(REQUEST_SET_ALARM_SOUND, itemId);
				}
				break;

			// Builds the same text as the options menu share, falling back to the station name
			// when the item yields none.
			case 4: // share
				if (!shareAllowed) {
					break;
				}

				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else {
						String nowPlayingText = buildNowPlayingText(item1);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, adapterPosition));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						startActivity(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
			// for it.
			case 6: // show track info
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(TRACK_INFO_DIALOG);
					}
				}
				break;

			// For a downloadable item that is not a live stream, builds a play intent for the
			// audio service plus a PendingIntent that reloads the playlist, wraps the play intent
			// in its own PendingIntent, and hands that to the cache service with the download.
			case 11: // play (could be downloading)
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Separate codes from RequestCodes.next keep PendingIntents built at
							// different times from matching each other, since PendingIntent
							// matching ignores extras.
							int requestCode = RequestCodes.next();
							Playlist uiPlaylist = playlist;
							String title = audioItem.title;

							Intent serviceIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
							serviceIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
							serviceIntent.putExtra(EXTRA_PLAYER_TYPE, SHOUTCAST_PLAYER_TYPE);
							if (uiPlaylist != null) {
								serviceIntent.putExtra(EXTRA_PLAYLIST_ID, uiPlaylist.id);
							}

							serviceIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra(EXTRA_TITLE, title);
							}

							// reloads the playlist file
							Intent loadIntent = Shoutcastradio_1628596383_e840b7e8a4_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1628596383_e840b7e8a4_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							serviceIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									// A bound cache service is called directly; otherwise the
									// service is started with an equivalent download intent
									// carrying the autoplay extras.
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								} else {
									intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									intent.putExtra(EXTRA_AUTOPLAY, true);
									intent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
									startService(intent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628596383_e840b7e8a4");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			// Queues a download for downloadable items that are not live streams, by direct call
			// or by intent as above.
			case 12: // download
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							}
						}
					}
				}
				break;

			// Needs the bound cache service; without it nothing is cancelled.
			case 13: // cancel
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the item at this position.
			case 14: // play
			case 15:
				playTrackAt(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628596383_e840b7e8a4");
				break;

			// Pause and stop act only when this item is the current one in the service's playlist.
			case 16: // pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = SHOUTCAST_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = SHOUTCAST_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Stops playback first if this item is current, then resets its cached progress to 0;
			// the list is redrawn only when a record actually changed.
			case 18: // reset the cached item
				boolean modified;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = SHOUTCAST_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						modified = true;
					} else {
						modified = false;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							modified = true;
						}
					}
					if (modified) {
						// refresh the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // delete
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Unknown groups go to super; each handled group returns true, even when its guard
			// skipped the action.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Makes itemId current, then, if the adapter has an item there and the service is bound, gives
	 * the service this playlist and sends a play intent with that index. The title view is dropped
	 * so that updateControls fetches the now-playing text again.
	 */
	private void playTrackAt(int itemId) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemId);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(itemId) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = SHOUTCAST_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, itemId);
			startService(intent);

			trackTitleView = null;
			if (!audioBound) {
				audioBindPending = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}

	}

	/**
	 * Applies the mode to the shown and service playlists and stores its name under PLAYLIST_MODE,
	 * which getShuffleMode reads first from then on; a toast appears only for non-empty text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Applies the mode through the service's setter and directly to the shown playlist, then
	 * stores its name under REPEAT_MODE, which the playlist receiver reads when it installs a
	 * loaded list.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Reuses one Toast, so quick repeated mode changes replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one handler that tells them apart by the which argument; dismissing with
	 * back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only when the service is present, the file name is non-empty, and a file exists at the
	 * service's cache path for it.
	 */
	private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Runs off the main thread to reconcile each playlist item's cache record with the files on
	 * disk and with the player's state, returning whether anything changed so onPostExecute can
	 * redraw the list. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Shoutcastradio_1628596383_e840b7e8a4 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;

			final Playlist currentPlaylist = activity.playlist;
			final AudioCacheService cacheService = activity.audioCacheService;
			if (currentPlaylist != null && cacheService != null) {
				boolean isConnected = NetworkState.isConnected();

				final AudioService player = activity.audioService;
				if (player != null) {
					AudioItem currentItem = null;
					// Without an active playlist the comparison item is AudioItem.empty();
					// isCurrentItem is only acted on together with hasActivePlaylist.
					boolean hasActivePlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
					if (hasActivePlaylist) {
						currentItem = player.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = currentPlaylist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation from onStop is checked once per item.
						if (isCancelled()) {
							break;
						}

						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean isCurrentItem = item.matches(currentItem);

						if (cacheService.contains(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							boolean exists = false;

							// For example, a cached record whose file is gone loses its cached
							// flag, and a DOWNLOADED record gets the flag when its file exists or
							// falls back to NONE when it does not.
							if (cacheItem.cached) {
								exists = activity.isCachedFilePresent(cacheService, cacheItem.fileName);

								// clear the keep-cached flag if the cached file is gone
								if (!exists) {
									cacheService.setCached(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// downloaded items are kept if the file is present, otherwise reset
								exists = activity.isCachedFilePresent(cacheService, cacheItem.fileName);
								if (exists) {
									cacheService.setCached(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}

							// Queued items are queued again only when connected and downloadable;
							// PLAYING or STREAMING records that are not current in the active
							// playlist become STOPPED.
							final CacheItem.CacheState itemState = cacheItem.state;

							// schedule any queued items
							if (isConnected && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.queueDownload(item.uri);
								}
							} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
								// stop items that are no longer current
								if (!hasActivePlaylist || !isCurrentItem) {
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						// The current item's record then mirrors the player: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped player leaves it
						// unchanged.
						if (hasActivePlaylist && isCurrentItem) {
							if (player.isPlaying()) {
								if (player.isStreaming()) {
									cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								modified = true;
							} else {
								if (player.isPaused()) {
									cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// With no player bound only the file checks run, and queued or playing states
					// are left as they are.
					int count = currentPlaylist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;

						if (cacheService.contains(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							boolean exists = false;

							if (cacheItem.cached) {
								exists = activity.isCachedFilePresent(cacheService, cacheItem.fileName);

								// clear the keep-cached flag if the cached file is gone
								if (!exists) {
									cacheService.setCached(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// downloaded items are kept if the file is present, otherwise reset
								exists = activity.isCachedFilePresent(cacheService, cacheItem.fileName);
								if (exists) {
									cacheService.setCached(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object value) {
			// A cancelled task never redraws; otherwise the list is refreshed only if some record
			// changed.
			Boolean modified = (Boolean) value;

			if (!isCancelled() && modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * A tap plays the tapped row; negative positions such as NO_POSITION are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628596383_e840b7e8a4");
	}

	/**
	 * Builds the menu only for valid positions, using the position as item id and the group ids
	 * that onContextItemSelected dispatches on; the ringtone entry also requires a phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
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
	}

	/**
	 * Looks the view up lazily; when it is missing the call does nothing.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even without a view, so it is still saved and compared later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Acts only for the active playlist: shows the service position through TimeFormatter, or 0:00
	 * when it is -1 or there is no track, starts the one-second ticks while playing, and sets the
	 * play and pause buttons.
	 */
	private void updateControls() {
		if (audioService == null || !isActivePlaylist()) return;

		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int duration = audioService.getPosition();
			String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
			setTimeText(durationText);

			if (audioService.isPlaying() && timeCurrentView != null) {
				// Removing before posting keeps at most one tick pending on this view.
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Pause shows and play hides only when playing the active playlist; in every other case play
	 * shows and pause hides.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean hasActiveService = isPlaying && isActivePlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hasActiveService) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hasActiveService) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each tick flips the time label between visible and invisible; it is started on Preparing,
	 * Playing and Stopped and stopped on Paused, on a paused active playlist, and in onDestroy.
	 */
	private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});

	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		@Override
		AudioService getAudioService() {
			// Returning null keeps seeks from reaching a service that plays another playlist.
			return isActivePlaylist() ? audioService : null;
		}
	};

	/**
	 * Once a second while the service plays, copies its position to the seek bar and time label;
	 * it stops reposting as soon as the service is no longer playing, and a position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int duration = audioService.getPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						setTimeText(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(duration);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int duration = audioService.getPosition();
					if (duration != -1) {
						setTimeText(TimeFormatter.format(duration));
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
	 * Takes the tint from argb or, for -1, from the toolbar theme's text color, derives
	 * toolbarColorDark from the theme accent, and tints the play, pause and stop icons and the
	 * title and time text. Without a toolbar theme the previous toolbarColor stays.
	 */
	private void applyToolbarColor(int argb) {
		if (argb != -1) {
			toolbarColor = argb;
		} else {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}

		toolbarColorDark = toolbarColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			toolbarColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		imageView = findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch of -1 leaves the control background alone, but the text color is still applied, and
	 * a text color of -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}

		applyToolbarColor(swatchTextColor);
	}

	/**
	 * Play sends the shown playlist's current index, or 0 without a playlist; prev and next go to
	 * the service only for the active playlist and otherwise move the shown selection and redraw.
	 * The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			Intent intent = null;

			if (viewId == R.id.play) {
				if (audioService != null) {
					// The shown playlist replaces whatever the service held before play is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = SHOUTCAST_PLAYER_TYPE;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, SHOUTCAST_PLAYER_TYPE);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628596383_e840b7e8a4");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isActivePlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isActivePlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds the two managed dialogs: the result dialog around trackInfoView, whose buttons clear
	 * showingTrackInfo, and an indeterminate progress dialog whose cancel stops the fetch. Other
	 * ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		ProgressDialog progressDialog;
		Dialog dialog;

		switch (dialogId) {
			case SHOW_TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case TRACK_INFO_DIALOG:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cleans up only while a task exists; removeDialog makes the platform
						// forget the dialog, so the next show builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/**
	 * Runs before each show: the result dialog is filled from the trackInfo fields, and the
	 * progress dialog starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case SHOW_TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A missing or empty title shows track_has_no_title instead.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					// Each section, artist, album, year, stream status and description, shows its
					// heading, line and text only when its field is non-empty and hides all three
					// otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// before layout the offset would be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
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
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case TRACK_INFO_DIALOG: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is queried only when its uri differs from lastBadHtml;
						// otherwise the result shows at once with StreamInfo.empty().
						if (isNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;

							// A failed query keeps the page in lastBadHtml (Shoutcastradio_1628596383_e840b7e8a4_DownloadListener).
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1628596383_e840b7e8a4_DownloadListener(this, item));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {item.uri});
						} else {
							beginTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;

						// The progress dialog is removed before the result dialog is shown, so
						// the two never overlap (Shoutcastradio_1628596383_e840b7e8a4_TrackInfoCallback).
						TrackInfoCallback trackInfoCallback = new Shoutcastradio_1628596383_e840b7e8a4_TrackInfoCallback(this, item);

						if (item.isAsset()) { // assets are read from the playlist folder
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
							trackInfoTask = assetTask;
							try {
								String assetPath = item.uri;
								// For example, uri "a.mp3" in folder "audio" opens "audio/a.mp3";
								// a null or empty folder uses the uri as it is.
								String playlistFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									assetPath = playlistFolder + "/" + assetPath;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (uiHandler != null) {

									// remove the dialog on the main thread
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_DIALOG);

											Toast.makeText(Shoutcastradio_1628596383_e840b7e8a4.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else { // other sources
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] {item.uri});
						}
					}
				} else {
					// No pending item, so the progress dialog is closed with the
					// could-not-get-item toast.
					if (uiHandler != null) {

						// remove the dialog on the main thread
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_DIALOG);

								Toast.makeText(Shoutcastradio_1628596383_e840b7e8a4.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * True for a non-null value that differs from the last recorded one; null is never new.
	 */
	private boolean isNewBadHtml(String badHtml) {
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	/**
	 * May be called from the stream task's callback; UI work and field writes are posted to the
	 * main thread.
	 */
	// The steps of showing a file's tags, called by Shoutcastradio_1628596383_e840b7e8a4_TrackInfoCallback and Shoutcastradio_1628596383_e840b7e8a4_ShowTrackInfoTask.
	void hideTrackInfoProgress() {
		trackInfoTask = null;
	}

	/**
	 * Resets the saved offset so the next result dialog opens at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	void resetTrackInfoState() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Clears the fetch state at once, then on the main thread closes the progress dialog, fills
	 * the info fields and shows the result dialog. Empty stream info keeps only the item title;
	 * otherwise the song title goes two line breaks below it and a status block is built.
	 */
	void beginTrackInfo(final AudioItem trackInfoItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {

			// remove the dialog on the main thread
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_DIALOG);
					// The comparison is by identity, so only the exact instance returned by
					// StreamInfo.empty() counts as empty.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = trackInfoItem.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = trackInfoItem.title + eol + eol + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = trackInfoItem.title;
						}

						// A non-zero status reads as online; each listener and bitrate
						// figure goes on its own line.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
								+ eol + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ eol + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}

					// Artist, album and year are blanked here, so onPrepareDialog hides their
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfoItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewBadHtml(trackInfoItem.uri);
				}
			});
		}
	}
}
