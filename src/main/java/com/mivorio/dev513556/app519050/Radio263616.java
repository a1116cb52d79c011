/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio263616_PlaylistManager service; that result arrives as a local broadcast, and
 * PlaylistManagerReceiver installs it and hands it to the audio service. Playback state comes back
 * through AudioServiceReceiver broadcasts and a once-a-second progress runnable, and the UI
 * follows the service only while isQueueActive holds. Bindings and receivers are set up in onStart
 * and released in onStopin matching pairs. Context menu actions open track-info dialogs fed by
 * async tasks, set a track as ringtone after the settings and storage permission steps, share a
 * track, or manage its cached copy.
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

/**
 * The adapter is built with this instance as its item-click and context-menu listener, and the
 * inflated control buttons use it as their click listener, so every user action in the screen
 * lands in this class.
 */
public class Radio263616 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();

	/**
	 * Legacy managed-dialog ids: DIALOG_GET_TRACK_INFO shows a spinner while a task fetches
	 * metadata, then showTrackInfo swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Each of these three codes is used at once as the pendingType, as the runtime-permission
	 * request code and as the case label in onRequestPermissionsResult, so they must stay
	 * distinct.
	 */
	private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_MANAGE_SYSTEM_SETTINGS = 50;

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog and read in onSaveInstanceState to
	 * capture the dialog's scroll offset.
	 */
	private View trackInfoView;
	private boolean retainingInstance;
	/**
	 * The track-info fields below are written to the saved state and read back in onCreate, so an
	 * open info dialog shows the same text after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * -1 means no station picked yet; onCreate replaces it with StationNames' default before it is
	 * used for the share fallback text.
	 */
	int themeIndex = -1;

	/**
	 * Item whose info is being fetched; saved as a parcelable, so after recreation onPrepareDialog
	 * of the progress dialog starts the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * A stream URI equal to this value skips the network lookup and shows empty stream info
	 * instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * When set, refreshList or onServiceConnected starts track 0 if the service is idle; onCreate
	 * clears it.
	 */
	private boolean refreshPending;
	/**
	 * Track index from the launching intent, -1 for none; consumed once by refreshList or
	 * onServiceConnected, whichever can play it first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Keeps the refresh menu item; without it onCreateOptionsMenu removes the item.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * then starts it.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * Remember which set-as action and which row are waiting for a permission answer; -1 in both
	 * means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private String statusText;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int toolbarBackgroundColor;
	private int accentColorDark = -536870913;
	private boolean playlistExpandable;

	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareOption = true;

	private boolean titleBlinkOn = false;
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the time label between visible and invisible; startTimeBlink runs it while
	 * paused and stopTimeBlink stops it and forces the label visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		// Returns null unless the service is playing this activity's playlist, so the listener
		// gets no service to seek while another playlist is loaded.
		@Override
		AudioService getAudioService() {
			return isQueueActive() ? audioService : null;
		}
	};
	/**
	 * Reads the service position, shows it, and reposts itself one second later only while the
	 * service reports playing, so the ticks stop on their own at pause or stop. A position of -1
	 * means there is none and the label shows 0:00. With no seek bar the time label carries the
	 * repost.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Rotation of the default display at creation; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio263616_activity_title);
		// The placeholder music_controls stub is swapped for the radio controls layout; with no
		// stub the lookups below simply find nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// These fields are null on a fresh instance, so each button is looked up and wired once; a
		// missing button is skipped rather than failing.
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
		// The layout must contain R.id.recycler, since it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = StationNames.getDefaultIndex(this);
		}
		boolean restoringTrackInfo = false;
		// restoringTrackInfo is true when an info dialog was open or a lookup was in progress; it
		// forces the playlist load below to ignore the cached file's age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation does not replay the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// If the manager is not already loading, an expandable playlist is loaded from its saved
		// JSON through the manager and arrives later by broadcast, while a plain one is built here
		// from the resource arrays and shown at once.
		if (!Radio263616_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio263616_track_types, R.array.Radio263616_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24 * 60 * 60 * 1000 = 86,400,000, sent as MAX_AGE_MILLISECS, so a saved playlist
				// up to one day old is accepted; 0 when track info is being shown or restored.
				long maxAgeSecs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeSecs = 0;
				}
				loadPlaylist(maxAgeSecs);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio263616/radio_playlist_89";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio263616_track_files, R.array.Radio263616_track_titles, R.array.Radio263616_track_descriptions, R.array.Radio263616_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = this.getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// A load is already running, so only the flags are set and the result comes through
			// PlaylistManagerReceiver; the spinner shows if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio263616_track_types, R.array.Radio263616_track_files);
				refreshNeeded = playlistExpandable;
			} // else state values are initialized above
			if (Radio263616_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor derive the accent from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio263616_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return appChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * One Toast is reused, so quick messages replace each other instead of queueing; null or empty
	 * text shows nothing.
	 */
	private void showToast(String messsage) {
		if (messsage == null || messsage.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(messsage);
			toast.show();
		}
	}

	/**
	 * Skips entirely unless the service holds this playlist, so another playlist's playback never
	 * shows here.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isQueueActive()) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			// The title is only pushed while trackTitleView is not cached; playTrack and onStop
			// clear that field so the next call refreshes the title.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					// The ticks keep rescheduling themselves only while the service reports
					// playing.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The blinker may have left the label invisible, so it is forced visible when blinking stops.
	 */
	private void stopTimeBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when the service is bound and its playlist is the same as this activity's; most UI
	 * updates and receivers are gated on it.
	 */
	private boolean isQueueActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Play and pause are shown as a pair: while playing this playlist pause is visible and play
	 * gone, and otherwise the reverse. If the service plays another playlist, playing becomes
	 * false and play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		int visibility = View.VISIBLE;
		playing = playing && isQueueActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				visibility = View.GONE;
			}
			playButton.setVisibility(visibility);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.GONE;
			}
			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * statusText keeps the text so onSaveInstanceState can restore it, even when the view is not
	 * present.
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Reads the index written by saveScrollPosition from this activity's private preferences; 0
	 * when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		int scrollTo = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(scrollTo);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		// NO_POSITION means no row is fully visible, and is stored as 0. The index is read back by
		// restoreScrollPosition, along with the player state and current track.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) {
			firstVisible = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editPrefs = prefs.edit();
		if (editPrefs != null) {
			editPrefs.putInt("listIndex", firstVisible);
			if (playlist != null) {
				editPrefs.putString("playerState", playlist.playbackState.name());
				editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
			}
			// commit writes synchronously, so the values are on disk before onPause returns.
			editPrefs.commit();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called back from the adapter when a track in the list is clicked.
	 *
	 * @param position index in the list
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; anything else plays that row.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio263616");
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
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
	 * Before API 23 write-settings access is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, such as a
	 * device without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package with code 50; onActivityResult resumes from the stored values. Cancel, the negative
	 * button and dismissal all clear them.
	 */
	private void showSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
						Radio263616.this.startActivityForResult(intent, REQUEST_MANAGE_SYSTEM_SETTINGS);
						break;

					default:
					case DialogInterface.BUTTON_NEUTRAL:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Needs storage write permission. Without it, a rationale dialog or a direct request is shown,
	 * with type as the request code for onRequestPermissionsResult. With it, the ringtone is set
	 * now and the pending values are cleared.
	 */
	private void setAsWithPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // callback is onRequestPermissionsResult
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio263616.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
							case DialogInterface.BUTTON_NEUTRAL:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type); // callback is onRequestPermissionsResult
			}
		} else {
			switch (type) {
				case REQUEST_WRITE_PERMISSION_RINGTONE:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_PERMISSION_NOTIFICATION:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_PERMISSION_ALARM:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
	 * telephony for the ringtone type. Any failure shows a long toast and stops. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (selectedItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Callers pass only the three RingtoneManager types listed; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSetAsLabel(int type) {
		int labelResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		String label = getString(labelResId);
		return label;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateContextMenu; -1 and unknown groups go to
		// the base class.
		int position = item.getItemId();
		if (position != -1) {
			boolean handled = true;
			Intent intent = null;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(REQUEST_WRITE_PERMISSION_RINGTONE, position);
						} else {
							showSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, position);
						} else {
							showSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(REQUEST_WRITE_PERMISSION_ALARM, position);
						} else {
							showSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, position);
						}
					}
					break;
				case 4:
				// The share text is describeItem's result, or the "listening to" line with the
				// station name when that is empty.
				if (shareAllowed) {
					String body = "";
					if (playlist != null) {
						AudioItem itemAt = playlist.getItem(position);
						if (itemAt != null) {
							body = describeItem(itemAt);
							if (body.length() == 0) {
								body = getString(R.string.listening_to, StationNames.getName(Radio263616.this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, body);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				case 6: // Track Info
				if (playlist != null) {
					AudioItem itemAt = playlist.getItem(position);
					if (itemAt != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog of
						// the progress dialog reads it to start the lookup.
						pendingItem = itemAt;
						//noinspection deprecation
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
				case 11:
				if (playlist != null) {
					AudioItem itemAt = playlist.getItem(position);
					// Download-then-play: a PLAY PendingIntent for AudioService carries the track
					// index, player type 3, playlist id, manager prefs prefix and a PendingIntent
					// that reloads the saved playlist. It goes to the cache service directly when
					// bound, or inside a DOWNLOAD intent otherwise.
					if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String nowPlaying = itemAt.title;
						Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio263616_PlaylistManager.getPrefsName());
						if (nowPlaying != null && !nowPlaying.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", nowPlaying);
						}
						Intent loadIntent = Radio263616_PlaylistManager.createLoadIntent(this, "Radio263616_playlist.json");
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(itemAt.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", itemAt.uri);
								intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio263616");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				case 12:
				if (playlist != null) {
					AudioItem itemAt = playlist.getItem(position);
					// Queues a download without auto-play, through the bound cache service or a
					// DOWNLOAD intent if it is not bound.
					if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", itemAt.uri);
							intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
						} else {
							audioCacheService.queueDownload(itemAt.uri);
							intent = null;
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
				case 13:
				// Cancelling needs the bound cache service; with none nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem itemAt = playlist.getItem(position);
					if (itemAt != null) {
						audioCacheService.cancelDownload(itemAt.uri);
					}
				}
				break;
				case 14:
				case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio263616");
				break;
				case 16:
				if (audioService != null) {
					if (playlist != null) {
						// Pause and stop apply only when the row is the service's current track in
						// the same playlist; otherwise intent stays null and nothing is sent.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
					break;
				case 17:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
				case 18:
				if (audioService != null) {
					boolean refreshUi = false;
					if (playlist != null) {
						// Resets the cached playback progress of the row to 0, first stopping
						// playback when it is the service's current track, then redraws the list.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							refreshUi = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refreshUi = true;
						}
						if (refreshUi) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case 19:
				// Deletes the cached copy through the bound service, or sends a DELETE intent when
				// it is not bound.
				if (playlist != null) {
					AudioItem itemAt = playlist.getItem(position);
					if (itemAt != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", itemAt.uri);
						} else {
							audioCacheService.delete(itemAt.uri);
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
				default:
				handled = false;
				break;
			}
			if (handled) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@SuppressWarnings("NullableProblems")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				//noinspection deprecation
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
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
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					int visibility = View.VISIBLE;
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					visibility = View.VISIBLE;
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					visibility = View.VISIBLE;
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					visibility = View.VISIBLE;
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					visibility = View.VISIBLE;
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(visibility);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted because the new text is not laid out yet; it
								// restores the offset saved across recreation.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Starts the lookup for pendingItem: live streams use StreamInfoTask unless the URI
			// matches lastBadHtml, assets use AssetInfoTask on the asset file in the playlist
			// folder, and any other item uses RemoteTrackInfoTask with its URI.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				boolean stream = audioItem.type.isLiveStream();
				if (stream) {
					if (isDifferentFromLastBad(audioItem.uri)) {
						StreamInfoTask.DownloadListener streamInfoListener = new Radio263616DownloadListener(this, audioItem);
						pendingItem = audioItem;
						StreamInfoTask streamTask = new StreamInfoTask(streamInfoListener);
						pendingTask = streamTask;
						streamTask.execute(audioItem.uri);
					} else { // the last lookup of this stream failed
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					TrackInfoCallback localInfoListener = new Radio263616TrackInfoCallback(this, audioItem);
					pendingItem = audioItem;
					if (audioItem.isAsset()) { // asset
						AssetInfoTask assetTask = new AssetInfoTask(localInfoListener);
						pendingTask = assetTask;
						try {
							String assetName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							assetTask.execute(getAssets().openFd(assetName));
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								// Removing the dialog is posted rather than done here, because
								// this code runs while that same dialog is being prepared.
								handler.post(new Runnable() {
									public void run() {
										//noinspection deprecation
										removeDialog(DIALOG_GET_TRACK_INFO);
										Toast.makeText(Radio263616.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(localInfoListener);
						pendingTask = remoteTask;
						remoteTask.execute(audioItem.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							//noinspection deprecation
							removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Radio263616.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio263616");
			break;
			case R.id.share:
			String body = "";
			// The share body is the now-playing text plus the item's shareable URI. Without a
			// current track it is the playlist's current item via describeItem, and with nothing
			// at all it is the station name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					body = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (body.length() > 0) {
						body += " ";
					}
					body += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				body = describeItem(currentItem);
			}
			if (body.length() == 0) {
				body = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(shareIntent);
			break;
			case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
			case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
			case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
			case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
			default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareOption) {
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
		// The refresh item exists only for expandable playlists; a spinner requested earlier is
		// started now that the item can be found.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(@SuppressWarnings("NullableProblems") Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The same listener serves both buttons, so callers switch on which.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(text)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Sets the adapter's playlist, restores the saved scroll position and starts
	 * a pending auto-play track if there is one.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263616));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			boolean startPlayback = false;
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			// Auto-play starts only if the service is stopped, or paused on a different playlist,
			// and autoPlayTrack is cleared either way. Without a bound service both requests wait
			// for onServiceConnected.
			if (autoPlayTrack >= 0) {
				startPlayback = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (startPlayback) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				startPlayback = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (startPlayback) {
					playTrack(0);
				}
			} else {
				// Neither request pending, so refreshPending stays as it is.
				return;
			}
			refreshPending = false;
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}

	/**
	 * With -1 the accent is the toolbar theme's text color; if the theme has no toolbar theme, the
	 * previous accent is kept. accentColorDark falls back to the accent unless the theme supplies
	 * one.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		accentColorDark = accentColor;
		int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, currentTheme), accentColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int menuItemsColor) {
		if (toolbarColor != -1) {
			toolbarBackgroundColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyToolbarColor(menuItemsColor);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		String activityTool = "Radio";
		String eventName = activityTool.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved file within
	 * maxAgeSecs exists; the receiver then expands.
	 */
	private void loadPlaylist(long maxAgeSecs) {
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.action.LOAD", null, this, Radio263616_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263616_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeSecs);
		startService(intent);
	}

	/**
	 * The manager is seeded through a static with a playlist carrying only the name and modes; it
	 * fills in tracks from the resource arrays, saves the JSON and broadcasts PLAYLIST_EXPANDED,
	 * which stops the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio263616_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio263616/radio_playlist_89";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio263616_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263616_track_files);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263616_track_titles);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263616_track_descriptions);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263616_track_types);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263616_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * If the menu item is not created yet, progressPending makes onCreateOptionsMenu start the
	 * spinner later.
	 */
	private void startRefreshSpinner() {
		boolean scheduled;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			scheduled = false;
		} else {
			scheduled = true;
		}
		progressPending = scheduled;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio263616_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeSecs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeSecs);
			}
		}
	}

	/**
	 * The playlist is passed to the manager through its static setter before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.action.SAVE", null, this, Radio263616_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263616_playlist.json");
		Radio263616_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Only forgets the running info task; it is not cancelled.
	 */
	void clearTrackInfo() {
		pendingTask = null;
	}

	void refreshTrackInfoViews() {
		pendingItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending lookup, then on the main-thread handler swaps the progress dialog for the
	 * info dialog. A stream with a song title gives "Station", two line breaks, then "Song". A
	 * nonzero status reads online. Listener counts and bitrate follow on separate lines.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					//noinspection deprecation
					removeDialog(DIALOG_GET_TRACK_INFO);
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						int resId = R.string.metadata_status_offline;
						if (streamInfo.status != 0) {
							resId = R.string.metadata_status_online;
						}
						String shoutcast = getString(resId) + lineSeparator;
						shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					//noinspection deprecation
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * A null URI counts as not different, which sends the caller to the empty-info path.
	 */
	private boolean isDifferentFromLastBad(String html) {
		boolean different;
		if (html != null) {
			different = !html.equals(lastBadHtml);
		} else {
			different = false;
		}
		return different;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Scroll position and current track are saved on every pause, so restoreScrollPosition can
		// use them later.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio263616_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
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
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// onServiceConnected starts it again after the next bind if playback is still paused.
		stopTimeBlink();
		// Cached views are dropped so the next start looks them up again and updatePlaybackUi
		// refreshes the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @SuppressWarnings("NullableProblems") String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_MANAGE_SYSTEM_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						setAsWithPermission(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					int scrollY = scrollView.getScrollY();
					trackInfoScrollY = scrollY;
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Enum.valueOf throws if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Fallback order: saved preference, then this playlist, then the service's mode, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The track comes from the adapter, so refreshList must have set it; nothing plays without a
	 * bound service. If the service is not yet bound, the play intent is also used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The mode goes to the service, the playlist and the shared preferences, so a later
	 * getRepeatModeDefault returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applied to both this playlist and the service's, which may be different objects, and then
	 * saved for getPlaylistMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioListManager = audioService != null ? audioService.getPlaylist() : null;
		if (audioListManager != null) {
			audioListManager.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Builds "title (a, b, c) uri" from album, artist and year, skipping empty parts. Example:
	 * title T, album A, no artist, year 1999 gives "T (A, 1999)". An empty title falls back to the
	 * URI alone. The result is wrapped in the "listening to" string, or "" when nothing is left.
	 */
	private String describeItem(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String publisher = audioItem.year;
				boolean hasArtist = album != null && album.length() > 0;
				boolean hasAlbum = artist != null && artist.length() > 0;
				boolean hasPublisher = publisher != null && publisher.length() > 0;
				if (hasArtist || hasAlbum || hasPublisher) {
					title += " (";
					if (hasArtist) {
						title += album;
						if (hasAlbum) {
							title += ", " + artist;
						}
						if (hasPublisher) {
							title += ", " + publisher;
						}
					} else if (hasAlbum) {
						title += artist;
						if (hasPublisher) {
							title += ", " + publisher;
						}
					} else if (hasPublisher) {
						title += publisher;
					}
					title += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				title = "";
				String itemUri = audioItem.uri;
				if (itemUri != null && itemUri.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		String formatted = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return formatted;
	}

	@Override
	public void onClick(@SuppressWarnings("NullableProblems") View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Plays the playlist's current index, or 0 when there is no playlist.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio263616");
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
			case R.id.prev:
				// With this playlist in the service the service moves; otherwise only the local
				// current index moves and the list is redrawn.
				if (isQueueActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isQueueActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					String toastMessage = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
				} else {
					String toastMessage = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String toastMessage = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, toastMessage);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, toastMessage);
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * Every broadcast is ignored while the service plays a different playlist. Paused starts the
	 * time blink, Stopped resets the time and clears the title, and Preparing shows the new title
	 * at 0:00.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isQueueActive()) {
				return;
			}
			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is left alone when it already shows the "no track" text.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							break;
						}
						setTrackTitle("");
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition = 0;
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". While the service is stopped, a title that is not
				// already "no track" is blanked.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean sameList;
			String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// take over the loaded playlist and show it in the list
				sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded playlist gets the saved repeat and shuffle modes, is synced with the
				// service, shown and saved back. Then the UI catches up and the time blinks if
				// playback is paused.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist queue = Radio263616_PlaylistManager.getCurrentPlaylist();
				if (queue != null) {
					playlist = queue;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setAsPlaylistFromBroadcast(playlist);
					refreshList();
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded playlist, but without saving, and the refresh
				// spinner stops afterwards.
				sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist queue = Radio263616_PlaylistManager.getCurrentPlaylist();
				if (queue != null) {
					playlist = queue;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setAsPlaylistFromBroadcast(playlist);
					refreshList();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev513556.app519050.Radio263616.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only an expansion error needs handling here, to stop the spinner; other
						// statuses are ignored.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * selected when the service already holds an equivalent playlist.
	 */
	private void setAsPlaylistFromBroadcast(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist initializedPlaylist = audioService.getPlaylist();
			if (initializedPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist does not match the field, it continues only for the
				// same playlist. The current index is recomputed if it no longer points at the
				// service's current item, searching first by item and then by URI.
				if (!initializedPlaylist.matches((Object) this.playlist)) {
					if (!initializedPlaylist.isSamePlaylist(playlist)) {
						// A different playlist in the service: it is kept and nothing is handed
						// over.
						return;
					}
					int currentIndex = initializedPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(initializedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist copies the service's playback state, which saveScrollPosition
				// later persists.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass that reconciles cache entries with the files on disk and with playback;
	 * returns true when any entry changed, and onPostExecute then redraws the list. The activity
	 * field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio263616 activity;
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean cacheChanged = false;
			final Playlist currentPlaylist = activity.playlist;
			final AudioCacheService cache = activity.audioCacheService;
			if (currentPlaylist != null && cache != null) {
				// On Wi-Fi, queued downloadable non-stream items are handed to the download queue
				// again.
				boolean unmeteredNetwork = NetworkState.isWifi();
				AudioItem playingItem = null;
				boolean serviceAvailable;
				boolean playlistMatches;
				final AudioService player = activity.audioService;
				if (player != null) {
					serviceAvailable = true;
					playlistMatches = currentPlaylist.isSamePlaylist(player.getPlaylist());
					playingItem = playlistMatches ? player.getCurrentItem() : AudioItem.empty();
				} else {
					serviceAvailable = false;
					playlistMatches = false;
				}
				int max = currentPlaylist.size();
				int index;
				for (index = 0; index < max; index++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = currentPlaylist.getItem(index);
					if (item == null) {
						continue;
					}
					String fromUri = item.uri;
					boolean audioItemsEqual = playlistMatches && item.matches(playingItem);
					if (cache.contains(fromUri)) {
						CacheItem cacheItem = cache.getCacheItem(fromUri);
						boolean cached = false;
						if (cacheItem.cached) {
							// A downloaded item stays marked only while its cached file exists.
							// Otherwise the flag is cleared.
							cached = cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cache.getCachePath(cacheItem.fileName)).exists();
							if (!cached) {
								cache.setCached(fromUri, false);
								cacheChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							cached = cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cache.getCachePath(cacheItem.fileName)).exists();
							if (cached) {
								cache.setCached(fromUri, true);
							} else {
								cache.setState(fromUri, CacheItem.CacheState.NONE);
							}
							cacheChanged = true;
						}
						if (serviceAvailable) {
							CacheItem.CacheState cacheState = cacheItem.state;
							if (unmeteredNetwork && cacheState == CacheItem.CacheState.QUEUED) {
								boolean inlineMetadata = item.isDownloadable() && !item.type.isLiveStream();
								if (inlineMetadata) {
									cache.queueDownload(item.uri);
								}
							} else {
								// A PLAYING or STREAMING entry that is not the service's current
								// track is marked STOPPED.
								if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatches || !audioItemsEqual)) {
									cache.setState(fromUri, CacheItem.CacheState.STOPPED); // not the track the service is playing
									cacheChanged = true;
								}
							}
						}
					}
					// The service's current track gets STREAMING or PLAYING while playing, or
					// PAUSED while paused.
					if (playlistMatches && audioItemsEqual) { // update the state of the current track
						if (player.isPlaying()) {
							if (player.isStreaming()) {
								cache.setState(fromUri, CacheItem.CacheState.STREAMING);
							} else {
								cache.setState(fromUri, CacheItem.CacheState.PLAYING);
							}
							cacheChanged = true;
							continue;
						} else if (player.isPaused()) {
							cache.setState(fromUri, CacheItem.CacheState.PAUSED);
							cacheChanged = true;
						}
					}
				}
			}
			return cacheChanged;
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task, for example from onStop, skips the redraw.
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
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

	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceBound is set only here, and onServiceDisconnected clears it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist audioQueue = audioService.getPlaylist();
				// An empty service queue gets this playlist. A matching queue is adopted, so
				// activity and service share one Playlist object and its current index. Then
				// auto-play wins over refreshPending.
				if (audioQueue == null || audioQueue.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioQueue)) {
					playlist = audioQueue;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioQueue);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
					return;
				}
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache is switched to the shared file before this station's file is merged into it,
		// then a sync pass starts.
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio263616_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio263616.this;
			cacheSyncTask.execute();
		}
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingDownload = null;
		}
	};
	private TrackInfoHolder pendingDownload;
}
