/*
 * Shows a fixed list of radio stations and controls their playback through a bound audio service,
 * with per-item actions for track info, sharing and setting sounds. onStart binds the audio
 * service and the cache service and registers three local broadcast receivers. onStop saves an
 * expandable playlist, cancels the metadata task, unbinds both services and unregisters the
 * receivers, so between the two calls every screen update comes from the connection callbacks or
 * those broadcasts. The playlist is either built at once from array resources or, when expandable,
 * loaded and expanded by the playlist manager service, whose broadcasts replace the playlist field
 * and hand it to the audio service. Playback broadcasts change the screen only while
 * isPlaylistPlaying holds, that is while the service holds this same playlist. Track info is
 * looked up by background tasks behind progress dialog 3 and shown in dialog 2.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Shoutcastradio_1628593601_86fc9d15be
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sFirstLaunch = true;

	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it about the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker sActivityHelper = new MivorioActivity.ParentChecker();

	/**
	 * True while the track-info dialog 2 is meant to be up. It is saved and restored, and when it
	 * is true onCreate requests a playlist load with a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * Created with the activity on the UI thread, so runnables posted here from task callbacks run
	 * where dialogs may be shown or removed.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Created each time the cache service connects and cancelled and cleared in onStop, so at most
	 * one reconciliation runs per start.
	 */
	private PlaylistMetadataTask metadataTask;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so after a
	 * disconnect it can still hold the old service; nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Recycler View to display playlist
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean retainingInstance;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * serviceBound becomes true in onServiceConnected. serviceBindRequested becomes true as soon
	 * as bindService is called, until the connection is made.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Set from the return value of bindService in onStart, so it is true even before the
	 * connection arrives; onStop tests it to decide whether to unbind.
	 */
	private boolean audioCacheBound;
	private TrackInfoHolder cacheServiceConnection;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Station index used for the share fallback text. onCreate sets it from
	 * StationNames.getDefaultIndex when it is still -1.
	 */
	int currentTrackIndex = -1;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Replaced by applyToolbarColors with the toolbar theme color or with the color passed to
	 * onToolbarSwatchReady.
	 */
	private int textColor = -536870913;
	private int textColorSecondary = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Flipped by the blinker on each tick, and it sets the visibility of the time view, not the
	 * title view.
	 */
	private boolean trackTitleVisible = false;

	/**
	 * Last text given to setTrackTitleText. It is saved and restored, and the receivers compare it
	 * with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * isNewTrackText compares a live stream uri with this value; a match skips the stream lookup
	 * and shows empty stream info. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the refresh spinner should be running. When the menu does not exist yet,
	 * onCreateOptionsMenu starts the spinner from this flag.
	 */
	private boolean progressRefreshing;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track arrays need expanding by the playlist manager. onRestart and onStop act on
	 * the manager only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; savePlaylistExpanded and
	 * hideRefreshAction expand or collapse its action view through it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Track to start from the launch intent. It is used up by whichever of onServiceConnected or
	 * refreshPlaylistAdapter first has both a playlist and the service, and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * When set with no autoplay index, track 0 plays once the playlist and the service are both
	 * present. onCreate always clears it.
	 */
	private boolean autoPlayPending;
	private int displayRotation = -1;

	/**
	 * These flags decide which sound and share entries the context menu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean showRingtoneAction = false;
	private boolean showNotificationAction = false;
	private boolean showAlarmAction = false;
	private boolean showShareAction = true;
	private boolean showShareMenuItem = true;

	/**
	 * Remember which sound action (1 ringtone, 2 notification, 3 alarm) and which item index are
	 * waiting while a permission dialog or the system settings screen is up. Each path resets both
	 * to -1 once it is resolved.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionRequest = -1;

	/**
	 * One toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Last color passed by onToolbarSwatchReady, applied as the background of the music controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is restored after layout in onPrepareDialog and reset
	 * to 0 whenever a new info text is built.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in dialog 2. A null or empty field hides its heading, divider line and text, and
	 * an empty title shows track_has_no_title instead.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null while dialog 3 is in progress. It is saved so
	 * that a recreated activity uses a zero-age playlist load.
	 */
	AudioItem contextMenuItem;
	/**
	 * Running info lookup. The progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfoDialog and clearTrackInfo drop it once the lookup ends.
	 */
	TrackInfoTask infoLookupTask;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Shoutcastradio_1628593601_86fc9d15be_activity_title);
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

	/**
	 * Lower-casing "Radio" and appending "_event" gives "radio_event".
	 */
	private static String getNowPlayingTag()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Receives the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist,
	 * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced, because afterwards the comparison would
				// be against the new list. A service with no playlist counts as playing this one,
				// so it receives the new list too.
				boolean wasPlaying = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded list's own modes are overwritten with the stored ones, so a reloaded
				// list keeps the user's choices. An unknown stored name makes valueOf throw.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.getCurrentPlaylist();
				if (null != pl)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs after the field is assigned, because syncServicePlaylist compares the
					// service list with this.playlist.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// The loaded list is written back through the manager, which stores it under
					// the same file name.
					savePlaylistToFile();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// A playlist swapped in while the service is paused on it restarts the time
					// blinker, since the PAUSED broadcast may already have passed.
					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (trackTitleBlinker != null)
						{
							trackTitleBlinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so an empty list is handed to the manager and
				// expanded from the array resources.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for LOADED, without saving, since the expansion request already
				// asks the manager to save afterwards.
				boolean wasPlaying = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.getCurrentPlaylist();
				if (null != pl)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Outside the null check, so the spinner stops even when the manager has no
				// current playlist.
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action gets here, because SAVED fails the first test. The status
				// extra must name a PlaylistStatus or valueOf throws, and only ERROR_EXPANDING
				// changes anything.
				String msg = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (null != msg)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from the audio service's broadcasts. It returns early unless the
	 * service holds this activity's playlist, so another screen's playback never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}

			// The STATE extra must be a PlaybackState name. After any state change the list is
			// redrawn, so the rows show the new state.
			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
				switch (playbackState)
				{
					// A new track is starting: its title is shown, the buttons switch to pause,
					// and the time and seek bar go back to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							String title = audioService.getTrackTitle();
							setTrackTitleText(title);
						}
						updatePlayPauseButtons(true);

						if (trackTitleBlinker != null)
						{
							if (timeCurrentView != null)
							{
								trackTitleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// onStop clears seekBar, so it is looked up again here before it is reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (trackTitleBlinker != null)
						{
							if (timeCurrentView != null)
							{
								trackTitleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// Once stopped, the title is blanked unless it already reads no_track, so
						// an old track name does not stay under a stopped player.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitleText("");
						}

						break;
					}
					case Playing:
					{
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						if (trackTitleBlinker != null)
						{
							if (timeCurrentView != null)
							{
								trackTitleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (trackTitleBlinker != null)
						{
							trackTitleBlinker.start();
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// Assumes recyclerView exists, which onCreate sets before any receiver is
				// registered.
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (null != recyclerViewAdapter)
				{
					recyclerViewAdapter.notifyDataSetChanged();
				}
				return;
			}

			// The seek bar progress and the time text take the same position value, 0 when the
			// extra is missing.
			if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. For example, if the service is stopped and
				// statusText reads a station name, the incoming text is replaced by "" so the
				// stopped player shows no title.
				if ((text == null) || (0 == text.length()))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
				{
					text = "";
				}
				setTrackTitleText(text);

				return;
			}

			// TRACK_CHANGED is accepted but ignored; the following STATE_CHANGED broadcasts
			// refresh the screen.
			if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			// A non-null error message takes the place of the title text.
			if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
				return;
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries the service; the null checks below allow the reference to come
			// back empty.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			serviceBindRequested = false;
			updateNowPlayingUi();

			if (audioService != null)
			{
				if (isPlaylistPlaying())
				{
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused)
					{
						if (trackTitleBlinker != null)
						{
							trackTitleBlinker.start();
						}
					}
				}
			}

			// Reconciles the two lists. An empty service gets this playlist; a service already
			// holding the same list keeps its own copy, which this activity and its adapter adopt
			// so that index and state agree; a service with a different non-empty list is left
			// untouched.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The launch-intent track wins over a pending start at track 0; both are used up
				// here so refreshPlaylistAdapter does not play them again.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService still holds the old object until onDestroy,
			// and serviceBindRequested is left as it is.
			serviceBound = false;
		}
	};

	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener()
	{
		@Override
		AudioService getAudioService()
		{
			// Returns null while the service plays another playlist, so the seek listener gets no
			// service to control.
			return isPlaylistPlaying() ? audioService : null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache file is switched and the activity's own cache merged in before the
			// metadata task starts, so the task runs after both calls have returned.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Shoutcastradio_1628593601_86fc9d15be_cache.dat");
			metadataTask = new PlaylistMetadataTask();
			metadataTask.activity = Shoutcastradio_1628593601_86fc9d15be.this;
			metadataTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Clearing the flag lets the next onStart bind again.
			audioCacheBound = false;
			cacheServiceConnection = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1628593601_86fc9d15be_activity_title);

		// The radio controls layout replaces the stub. With NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout, which onToolbarSwatchReady looks up as
		// music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only when its field is still null and gets a listener only when
		// found, so a layout without a button still works.
		if (null == playButton)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton)
		{
			stopButton.setOnClickListener(this);
		}
		SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBarView)
		{
			seekBarView.setOnSeekBarChangeListener(seekListener);
		}

		// The recycler view must exist in audio_main; every later method uses it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (currentTrackIndex == -1)
		{
			currentTrackIndex = StationNames.getDefaultIndex(this);
		}

		boolean waitingForTrackInfo = false;
		// Restores the dialog texts, the title text and the spinner flags; the keys match those
		// written in onSaveInstanceState.
		if (null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			contextMenuItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			waitingForTrackInfo = (contextMenuItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so recreation after rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is made; its broadcast
		// will bring the list. Only the menu flags are set, and the spinner starts if it is
		// expanding.
		boolean loaded = Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.isLoadingOrExpanding(this);
		if (!loaded)
		{
			int playlistResId = R.array.Shoutcastradio_1628593601_86fc9d15be_track_files;
			int trackTypesResId = R.array.Shoutcastradio_1628593601_86fc9d15be_track_types;
			// Expandable resources are loaded through the manager, which answers with
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			playlistExpandable = Playlist.isExpandable(this, trackTypesResId, playlistResId);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// keep a saved playlist for up to one day
				long expireimeMillisecs = showingTrackInfo || waitingForTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(expireimeMillisecs);
			}
			else
			{
				// A non-expandable list is built at once from the four parallel arrays, with
				// repeat off and the stored shuffle mode, and shown straight away.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Shoutcastradio_1628593601_86fc9d15be/radio_playlist_42";

				playlistBuilder = playlistBuilder.addTracks(this, R.array.Shoutcastradio_1628593601_86fc9d15be_track_files, R.array.Shoutcastradio_1628593601_86fc9d15be_track_titles, R.array.Shoutcastradio_1628593601_86fc9d15be_track_descriptions, R.array.Shoutcastradio_1628593601_86fc9d15be_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation the flags already came from the saved state, so they are only
			// worked out on a fresh start.
			if (null == savedInstanceState)
			{
				int playlistResId = R.array.Shoutcastradio_1628593601_86fc9d15be_track_files;
				int trackTypesResId = R.array.Shoutcastradio_1628593601_86fc9d15be_track_types;
				playlistExpandable = Playlist.isExpandable(this, trackTypesResId, playlistResId);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.isExpanding(this))
			{
				savePlaylistExpanded();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no swatch color yet, so the toolbar theme's text color is used.
		applyToolbarColors(-1);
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

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		boolean reachable = sActivityHelper.isReachable(this, "material");
		return reachable;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The view is looked up lazily because onStop and playTrackAt clear some view fields and the
	 * receivers may run before a lookup.
	 */
	private void setTimeText(String text)
	{
		if (null == timeCurrentView)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState can keep a
	 * title that was never shown.
	 */
	private void setTrackTitleText(String title)
	{
		statusText = title;
		if (null == trackTitleView)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playingState)
	{
		// The pause button only shows when the caller reports playing and the service holds this
		// playlist; for example true while another screen's list plays still shows the play
		// button.
		boolean playState = playingState ? isPlaylistPlaying() : false;
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playState)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playState)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	void updateNowPlayingUi()
	{
		// Nothing is updated unless the bound service plays this playlist.
		if (audioService == null)
		{
			return;
		}

		if (!isPlaylistPlaying())
		{
			return;
		}

		if (audioService.hasCurrentTrack())
		{
			if (trackTitleView == null)
			{
				// The title is written only when the title view field is null, which is after
				// onStop or playTrackAt cleared it, so the title of a newly started track appears
				// once.
				setTrackTitleText(audioService.getTrackTitle());
			}
			int position = audioService.getPosition();
			if (-1 != position)
			{
				setTimeText(TimeFormatter.format(position));
			}
			else
			{
				setTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				if (timeCurrentView != null)
				{
					// Removing before posting keeps at most one pending progress tick on the time
					// view.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
		else
		{
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Updates the time every 1000 ms and reposts itself while the service plays, through the seek
	 * bar when present and otherwise through the time view. A position of -1 shows 0:00, and the
	 * seek bar clamps -1 to 0.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (-1 != position)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				int position = audioService.getPosition();
				if (-1 != position)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Toggles the time view between visible and invisible on each tick. It is started while
	 * playback is paused, and each stop call is followed by making the time view visible again.
	 */
	private BlinkTimer trackTitleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(trackTitleVisible ? View.VISIBLE : View.INVISIBLE);
				trackTitleVisible = !trackTitleVisible;
			}
		}
	});

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Plays the item at position: the playlist's cursor moves first, then the service receives
	 * this playlist and a play intent with that index. Nothing plays if the adapter has no item
	 * there or the service is not yet bound.
	 */
	private void playTrackAt(int position)
	{
		if (null != playlist)
		{
			playlist.setCurrentIndex(position);
		}

		// The item is read from the adapter, so the index is a list row; the adapter is created by
		// refreshPlaylistAdapter and may still be missing.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (null != adapter) ? (AudioItem) adapter.getItem(position) : null;
		if (null != item)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the field makes the next updateNowPlayingUi write the new track's
				// title.
				trackTitleView = null;
				// If the binding was lost, the same play intent is used to bind again; otherwise
				// the screen updates at once.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Falls back to the playlist's mode, then the service's, then SEQUENTIAL. A stored name that
	 * is no ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// stored mode; the fallbacks only apply when no mode is stored
		Playlist.ShuffleMode shuffleMode = null;
		String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(saved);
		}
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
	 * Sets the mode on this playlist and on the service's, which may be a different object, then
	 * stores it under PLAYLIST_MODE with a synchronous commit, so the next getPlaylistMode finds
	 * it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				String s = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", s);
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Changes the service, this playlist and the stored REPEAT_MODE together; an empty or null
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				String s = repeatMode.name();
				editor.putString("REPEAT_MODE", s);
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their names for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringResId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringResId = R.string.alarm_sound;
				break;
			}
			default:
			{
				// Shown as, for example, "Invalid type: 8".
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		return getString(stringResId);
	}

	/**
	 * Starts the service that sets the item's sound of the given type. Checks run in order:
	 * external storage mounted, playlist present, valid index, not a live stream, and a phone for
	 * ringtones; each failure shows its own toast.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (null != playlist)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (null != item)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Without a phone only the ringtone is refused; notification and alarm
						// sounds still go ahead.
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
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
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the action and index, then runs the action at once if storage write permission is
	 * granted. Otherwise it asks, after a rationale dialog when the platform wants one, and
	 * onRequestPermissionsResult resumes with the same request code.
	 */
	private void handleRingtonePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingPermissionRequest = index;

		// The permission is named as a plain string and checked with the support library, which
		// also answers on old platform levels.
		boolean hasPermission = (PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE"));
		if (!hasPermission)
		{
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (showRationale)
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
				   message,
				   new DialogInterface.OnClickListener()
				   {
					   @Override
					   public final void onClick(DialogInterface dialog, int which)
					   {
						   switch (which)
						   {
							   case DialogInterface.BUTTON_POSITIVE:
							   {
								   ActivityCompat.requestPermissions(
									  Shoutcastradio_1628593601_86fc9d15be.this,
									  new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
									  pendingRequestCode
								   );
								   break;
							   }
							   case DialogInterface.BUTTON_NEGATIVE:
							   {
								   // Declining or dismissing the rationale forgets the pending
								   // action, so a later grant does not run it.
								   pendingRequestCode = -1;
								   pendingPermissionRequest = -1;
								   break;
							   }
							   default:
							   {
								   pendingRequestCode = -1;
								   pendingPermissionRequest = -1;
								   break;
							   }
						   }
					   }
				   },
				   new DialogInterface.OnCancelListener()
				   {
					   @Override
					   public final void onCancel(DialogInterface dialog)
					   {
						   pendingRequestCode = -1;
						   pendingPermissionRequest = -1;
					   }
				   }
				);
			}
			else
			{
				// Uses the stored code, so the result comes back as 1, 2 or 3 to
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
				   this,
				   new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
				   pendingRequestCode
				);
			}
		}
		else
		{
			// request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
			switch (pendingRequestCode)
			{
				case 1:
				{
					setRingtoneFromItem(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneFromItem(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneFromItem(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Cleared after running, so a later permission result does not repeat the action.
			pendingRequestCode = -1;
			pendingPermissionRequest = -1;
		}
	}

	/**
	 * Explains, then opens the system screen that allows writing settings for this package. The
	 * pending action stays stored until onActivityResult sees code 50.
	 */
	private void handleWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingPermissionRequest = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
		   message,
		   new DialogInterface.OnClickListener()
		   {
			   @Override
			   public final void onClick(DialogInterface dialog, int which)
			   {
				   switch (which)
				   {
					   case DialogInterface.BUTTON_POSITIVE:
					   {
						   // The data uri names this package so the settings screen opens on its
						   // own entry.
						   Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						   intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
						   // result arrives in onActivityResult with request code 50
						   startActivityForResult(intent, 50);
						   break;
					   }
					   case DialogInterface.BUTTON_NEGATIVE:
					   {
						   pendingRequestCode = -1;
						   pendingPermissionRequest = -1;
						   break;
					   }
					   default:
					   {
						   pendingRequestCode = -1;
						   pendingPermissionRequest = -1;
						   break;
					   }
				   }
			   }
		   },
		   new DialogInterface.OnCancelListener()
		   {
			   @Override
			   public final void onCancel(DialogInterface dialog)
			   {
				   pendingRequestCode = -1;
				   pendingPermissionRequest = -1;
			   }
		   }
		);
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillisecs; 0
	 * is passed when a dialog must be restored.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628593601_86fc9d15be_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * An empty list with this activity's name, modes and owner is set in the manager first, then
	 * the manager is asked to fill it from the four arrays and save it afterwards. The spinner
	 * starts right after the request.
	 */
	private void startPlaylistExpand()
	{
		// Uses the application context, so the request does not hold this activity.
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Shoutcastradio_1628593601_86fc9d15be/radio_playlist_42";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.setCurrentPlaylist(builder.build());

		int playlistResId = R.array.Shoutcastradio_1628593601_86fc9d15be_track_files;
		int titlesResId = R.array.Shoutcastradio_1628593601_86fc9d15be_track_titles;
		int descriptionsResId = R.array.Shoutcastradio_1628593601_86fc9d15be_track_descriptions;
		int trackTypesResId = R.array.Shoutcastradio_1628593601_86fc9d15be_track_types;
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", playlistResId);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628593601_86fc9d15be_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		savePlaylistExpanded();
	}

	/**
	 * The current list is handed to the manager through setCurrentPlaylist before the SAVE request
	 * starts.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628593601_86fc9d15be_playlist.json");
		Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts the refresh spinner: when the menu item exists its action view is expanded; otherwise
	 * progressRefreshing is set so onCreateOptionsMenu expands it later.
	 */
	private void savePlaylistExpanded()
	{
		boolean startSpinner;
		if (null != refreshMenuItem)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startSpinner = false;
		}
		else
		{
			startSpinner = true;
		}
		progressRefreshing = startSpinner;
	}

	/**
	 * Collapses the spinner when the menu exists and clears the flag, so a later menu creation
	 * does not start it.
	 */
	private void hideRefreshAction()
	{
		if (null != refreshMenuItem)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRefreshing = false;
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. Both callers
	 * assign the field to newPlaylist first, so matches compares the service list with the new
	 * one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((null != audioService) && (null != newPlaylist))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist)
			{
				Playlist.prepare();
				// When the lists differ but are the same playlist, the index is carried over. A
				// service list that is a different playlist ends the method without handing
				// anything over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is the one playing.
					// Otherwise the playing item is searched in the new list, first as an item and
					// then by uri; for example the playing item found at row 5 of the new list
					// gives 5.
					if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (null != audioServiceItem)
						{
							currentIndex = newPlaylist.indexOf(audioServiceItem);
							if (-1 == currentIndex)
							{
								currentIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// -1 or an index past the new list's end leaves the new list's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, which saveListPosition later
				// stores.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached also when the service has no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshPlaylistAdapter()
	{
		if (null == recyclerView)
		{
			return;
		}

		// The adapter is created once and later only given the new list, so its rows keep their
		// views.
		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1628593601_86fc9d15be));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the first row saved in onPause before any autoplay starts.
		restoreListPosition();

		if ((null != playlist) && (null != audioService))
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay only takes over a stopped player, or a paused one holding another
				// playlist; a paused player on this list keeps its track. In every case the
				// request is used up.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The first fully visible row is saved so that the next refreshPlaylistAdapter scrolls
		// back to it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A lookup in progress is saved, so that onCreate forces a fresh playlist load.
		if (null != contextMenuItem)
		{
			outState.putParcelable("GettingTrackInfo", contextMenuItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while it is showing;
		// otherwise the last known value is kept.
		if (showingTrackInfo && trackInfoView != null)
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

		outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart by the which argument;
		// pressing back or touching outside goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * After coming back, an expandable list is refreshed. If the manager's stored status is
	 * EXPANDED the list is expanded again; if it is SAVED it is loaded with a one-day age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// This is the same one-day limit as in onCreate.
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read again on every start, so a changed player preference is picked up.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only if neither bound nor already waiting, so repeated starts do not stack
		// connections. The intent marks player type 3, as every call in this activity does.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound)
		{
			// The flag takes bindService's return value, so a failed bind is retried on the next
			// start.
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so each start registers it once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628593601_86fc9d15be.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		// Brings the controls up to date at once when the service was kept bound from before;
		// otherwise onServiceConnected does it.
		updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The list is saved only when the manager is not saving or expanding, so a save does not
		// overlap its work.
		if (playlistExpandable)
		{
			if (!Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistToFile();
			}
		}

		// Background cache reconciliation stops with the screen; onServiceConnected of the cache
		// starts a new task next time.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (audioCacheBound)
		{
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheService = null;
		}

		// A bind still waiting is unbound too, so the pending connection cannot arrive after the
		// stop.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onServiceConnected starts the blinker again after the next bind if playback is still
		// paused.
		if (trackTitleBlinker != null)
		{
			trackTitleBlinker.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Cleared so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Fills dialog 2 from the stored texts, or for dialog 3 starts the lookup of contextMenuItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // track info
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty or null title shows track_has_no_title, since the title row is
						// never hidden.
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream status and description sections follow the same
					// rule: text present shows heading, line and text; absent hides all three.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Posted so the scroll runs after the dialog is laid out; scrolling
							// earlier would be clamped to a view with no height yet.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: // getting track info
			{
				// Three paths: a live stream with a new uri is asked for stream info, a live
				// stream with the last failing uri shows empty info, and any other item has its
				// file or remote uri read for tags.
				final AudioItem item = contextMenuItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewTrackText(item.uri))
						{
							contextMenuItem = item;

							StreamInfoTask.DownloadListener trackInfoReady = new Shoutcastradio_1628593601_86fc9d15be_DownloadListener(this, item);

							StreamInfoTask task = new StreamInfoTask(trackInfoReady);
							infoLookupTask = task;
							task.execute(new String[]{ item.uri });
						}
						else
						{
							// Shows the dialog with the item's title and description and an empty
							// stream section.
							showTrackInfoDialog(item, StreamInfo.empty());
						}
					}
					else
					{
						contextMenuItem = item;

						TrackInfoCallback trackInfoReady = new Shoutcastradio_1628593601_86fc9d15be_TrackInfoCallback(this, item);
						// Assets are opened from the app package and read locally; other items go
						// to the remote lookup.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(trackInfoReady);
							infoLookupTask = task;
							try
							{
								String path = item.uri;
								String audioFolder = (playlist != null) ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
								// A relative asset path is prefixed with the audio folder, e.g.
								// folder "music" and uri "a.mp3" give "music/a.mp3". A playlist
								// still loading gives the default folder.
								if ((audioFolder != null) && (!"".equals(audioFolder)))
								{
									path = audioFolder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// A missing asset ends the lookup and posts the plain dialog for
								// the item instead.
								e.printStackTrace();
								infoLookupTask = null;
								contextMenuItem = null;

								if (mainHandler != null)
								{
									mainHandler.post(new Shoutcastradio_1628593601_86fc9d15be_ShowTrackInfoTask(this, item));
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoReady);
							infoLookupTask = task;
							task.execute(new String[]{ item.uri });
						}
					}
				}
				else
				{
					// No item is left, for example after a cancel. The removal is posted so it
					// runs after onPrepareDialog returns.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup; dialog 2 is the
	 * info view with an OK button. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 3: // getting track info
			{
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Only a running lookup is cancelled and cleared; with none, the dialog
						// closes by its own cancel.
						if (infoLookupTask != null)
						{
							infoLookupTask.cancel(true);
							infoLookupTask = null;
							contextMenuItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			case 2: // track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the alert dialog takes it as its content view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// Only a grant with at least one result runs the stored action; a denial does
				// nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset for every request code, including ones passed to the superclass.
		pendingRequestCode = -1;
		pendingPermissionRequest = -1;
	}

	/**
	 * Code 50 returns from the write-settings screen. If writing is now allowed the stored action
	 * goes on to the storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionRequest != -1)
				{
					handleRingtonePermission(pendingRequestCode, pendingPermissionRequest);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionRequest = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The lookup is over (Shoutcastradio_1628593601_86fc9d15be_TrackInfoCallback, Shoutcastradio_1628593601_86fc9d15be_ShowTrackInfoTask): no task runs any more.
	 */
	void clearTrackInfo()
	{
		infoLookupTask = null;
	}

	/**
	 * A newly shown info dialog starts scrolled to the top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Ends a lookup and shows dialog 2 for item on the UI thread. Task and item are cleared at
	 * once, while the texts are built in the posted runnable.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo)
	{
		infoLookupTask = null;
		contextMenuItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// Stream info that is the StreamInfo.empty object counts as no info and leaves
					// the stream section empty.
					if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
					{
						String newline = System.getProperty("line.separator");
						String streamTitle = streamInfo.getSongTitle();
						// For example item title "Station" and song "Tune" give "Station", a blank
						// line, then "Tune"; an empty song title leaves just "Station".
						trackInfoTitle = (streamTitle.length() > 0) ? (item.title + newline + newline + streamTitle) : item.title;

						// A status of 0 reads offline and any other value online; listener and
						// bitrate lines follow, each on its own line.
						String statusText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listenersText = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						String peakListenersText = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						String maxListenersText = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						String bitrateText = getString(R.string.metadata_bitrate, streamInfo.bitrate);

						trackInfoShoutcast = statusText + newline + listenersText + newline + peakListenersText + newline + maxListenersText + newline + bitrateText;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewTrackText(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null uri other than the one stored as lastBadHtml; null gives false, so a
	 * null uri never starts a stream lookup.
	 */
	private boolean isNewTrackText(String html)
	{
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * True only for a non-empty file name whose cache path exists on disk; a null service or null
	 * or empty name gives false.
	 */
	private boolean cacheFileExists(AudioCacheService cacheService, String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * -1 means no swatch color; the panel background is only set for a real color, while the text
	 * colors are always reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTextColor, int toolbarTextColor)
	{
		if (swatchTextColor != -1)
		{
			toolbarSwatchColor = swatchTextColor;
			LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlPanel != null)
			{
				int swatchColor = toolbarSwatchColor;
				controlPanel.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(toolbarTextColor);
	}

	private void applyToolbarColors(int toolbarTextColor)
	{
		// -1 takes the text color of the toolbar theme; if the theme attribute is missing, the
		// previous color stays.
		if (toolbarTextColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				Context toolbarThemeContext = ThemeUtils.getThemedContext(this, themeResId);
				int toolbarDefaultTextColor = ThemeUtils.getTextColor(toolbarThemeContext);
				textColor = toolbarDefaultTextColor;
			}
		}
		else
		{
			textColor = toolbarTextColor;
		}

		// The secondary color starts equal to the main one and becomes the theme's accent when a
		// toolbar theme exists.
		textColorSecondary = textColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			Context toolbarThemeContext = ThemeUtils.getThemedContext(this, themeResId);
			int toolbarDefaultTextColor = ThemeUtils.getAccentColor(toolbarThemeContext, textColor);
			textColorSecondary = toolbarDefaultTextColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(textColor);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null)
		{
			timeTextView.setTextColor(textColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Gate used by the receivers and the controls: true only when the bound service's playlist is
	 * the same playlist as this activity's.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below Android M writing settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Reads the row saved by saveListPosition from this activity's own preferences, 0 when nothing
	 * is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index
	 * when there is a playlist.
	 */
	private void saveListPosition()
	{
		if (null != layoutManager)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, and is stored as row
			// 0.
			if (-1 == listIndex)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor)
				{
					editor.putInt("listIndex", listIndex);
					if (null != playlist)
					{
						AudioService.PlaybackState playbackState = playlist.playbackState;
						String s = playbackState.name();
						editor.putString("playerState", s);
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * One preferences file shared by the player settings, holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Brings the cache records of the playlist's items in line with the files on disk and with the
	 * player, then redraws the list if anything changed. The activity's playlist, player and cache
	 * are read once at the start of the background work.
	 */
	final class PlaylistMetadataTask extends AsyncTask
	{
		Shoutcastradio_1628593601_86fc9d15be activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			final Playlist list = activity.playlist;
			final AudioService player = activity.audioService;
			final AudioCacheService cache = activity.audioCacheService;

			if ((list != null) && (cache != null))
			{
				// Queued downloads are only resent while the network is connected.
				boolean queuedItems = NetworkState.isConnected();
				if (player != null)
				{
					boolean samePlaylist = list.isSamePlaylist(player.getPlaylist());
					// For another playlist the empty item is used, so no row counts as the current
					// track.
					AudioItem currentAudioItem = (samePlaylist ? player.getCurrentItem() : AudioItem.empty());
					int count = list.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentTrack = item.matches(currentAudioItem);
							// Rules for a cached entry: a pinned entry without its file is
							// unpinned; an unpinned DOWNLOADED entry is pinned if its file exists,
							// else reset to NONE; a QUEUED downloadable non-live item is queued
							// again; a PLAYING or STREAMING entry that is not the current track
							// becomes STOPPED.
							if (cache.isCached(uri))
							{
								CacheItem cacheItem = cache.getCacheItem(uri);
								// A pinned item stays pinned only with its file present.
								// Otherwise it is unpinned.
								if (cacheItem.cached)
								{
									if (!activity.cacheFileExists(cache, cacheItem.fileName))
									{
										cache.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned downloaded item is pinned when its file is
									// present. Otherwise its state is reset to NONE.
									if (activity.cacheFileExists(cache, cacheItem.fileName))
									{
										cache.setCached(uri, true);
									}
									else
									{
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (queuedItems && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cache.queueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									if (!samePlaylist || !currentTrack)
									{
										cache.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it
							// unchanged through continue.
							if (samePlaylist && currentTrack)
							{
								CacheItem.CacheState cacheState;
								if (player.isPlaying())
								{
									if (player.isStreaming())
									{
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!player.isPaused())
									{
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								cache.setState(uri, cacheState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the pinning rules run; playback states are left
					// unchanged.
					int count = list.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (cache.isCached(uri))
							{
								CacheItem cacheItem = cache.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (!activity.cacheFileExists(cache, cacheItem.fileName))
									{
										cache.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cacheFileExists(cache, cacheItem.fileName))
									{
										cache.setCached(uri, true);
									}
									else
									{
										cache.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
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
			Boolean changed = (Boolean) result;
			// A cancelled task or one that changed nothing leaves the list as it is.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, the share item is forced onto the toolbar with its share icon.
		if (showShareMenuItem)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered only when needed, and a spinner requested before the menu
		// existed starts now.
		refreshMenuItem = null;
		if (needRefreshAction)
		{
			MenuItem item = menu.findItem(R.id.refresh);
			refreshMenuItem = item;
			if (progressRefreshing)
			{
				savePlaylistExpanded();
			}
		}
		else
		{
			menu.removeItem(R.id.refresh);
		}

		// The superclass receives the inflater, the menu and true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String title;
		// Stays false for the shuffle items and for repeat items when there is no playlist, so the
		// superclass also handles them.
		boolean menuOverride = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				menuOverride = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the manager expands the list again.
				saveListPosition();
				startPlaylistExpand();
				getNowPlayingTag();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1628593601_86fc9d15be");
				menuOverride = true;
				break;
			}
			case R.id.share:
			{
				title = "";
				// Text order: the playing track's title with its shareable uri; else this
				// playlist's current item; else "listening to" with the station name, for example
				// when the service has no track and the cursor is -1.
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getTrackTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0))
					{
						if (!trackTitle.equals(getString(R.string.no_track)))
						{
							title = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.hasShareableUri())
						{
							if (title.length() > 0)
							{
								title = title + " ";
							}
							title = title + currentItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					title = buildNowPlayingText(audioItem);
				}
				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				menuOverride = true;
				break;
			}
			case R.id.stop:
			{
				// Stop goes to the service as an intent.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				menuOverride = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat changes need a playlist; without one the item falls through to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					menuOverride = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					menuOverride = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					menuOverride = true;
				}
				break;
			}
		}

		return menuOverride || super.onOptionsItemSelected(item);
	}

	/**
	 * Built for one list row: the header shows the item's title, and the sound and share entries
	 * follow the action flags. Each entry's item id is the row index, read back in
	 * onContextItemSelected.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
		{
			return;
		}

		// An out-of-range index adds nothing, so no entry can refer to a missing row.
		if (!playlist.isValidIndex(index))
		{
			return;
		}

		// group ids: 6 = track info, 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone.
		if (showRingtoneAction && hasTelephony())
		{
			menu.add(1, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationAction)
		{
			menu.add(2, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmAction)
		{
			menu.add(3, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareAction)
		{
			menu.add(4, index, ContextMenu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// The item id carries the row index; -1 means the item did not come from this list.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info only shows dialog 3; its preparation starts the lookup of contextMenuItem.
		if (groupId == 6) // track info
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					contextMenuItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1: // ringtone
			{
				// Each sound action first needs permission to write settings, then storage
				// permission, before setRingtoneFromItem runs with the matching type.
				if (showRingtoneAction)
				{
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
					{
						handleRingtonePermission(1, index);
					}
					else
					{
						handleWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: // notification sound
			{
				if (showNotificationAction)
				{
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
					{
						handleRingtonePermission(2, index);
					}
					else
					{
						handleWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: // alarm sound
			{
				if (showAlarmAction)
				{
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
					{
						handleRingtonePermission(3, index);
					}
					else
					{
						handleWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4: // share
			{
				if (showShareAction)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String nowPlaying = buildNowPlayingText(audioItem);
							// An item that gives no text falls back to "listening to" with the
							// station name.
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 11: // download, then play
			{
				// Download, then play: the cache service gets a play intent to fire once the file
				// arrives. Only downloadable items that are not live streams qualify.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// play and load intents stay separate.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
						if (null != currentPlaylist)
						{
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.getPrefix());
						if (title != null && (!title.isEmpty()))
						{
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
						}

						// The play intent carries a second intent that reloads this playlist's
						// saved file in the manager.
						Intent loadPlaylistIntent = Shoutcastradio_1628593601_86fc9d15be_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1628593601_86fc9d15be_playlist.json");
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != autoPlayIntent)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same uri and autoplay intent starts it.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getNowPlayingTag();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628593601_86fc9d15be");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: // download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Without the bound service a DOWNLOAD intent without autoplay starts it;
						// with the service the item is queued.
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: // cancel download
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both ids play the row through playTrackAt and log a play event.
			case 14:
			case 15: // play track
			{
				playTrackAt(index);
				getNowPlayingTag();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628593601_86fc9d15be");
				break;
			}
			case 16: // pause track
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause acts only on the row the service is playing from this same playlist;
					// any other row is ignored.
					boolean matchIndex = samePlaylist ? playlist.isCurrentIndex(index) : false;
					if (matchIndex)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: // stop track
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean matchIndex = samePlaylist ? playlist.isCurrentIndex(index) : false;
					if (matchIndex)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18:
			{
				// Sets the row's saved progress to 0. If the row is the service's current track of
				// this list, playback stops first; otherwise the cache service is needed to reset
				// it.
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean matchIndex = samePlaylist ? playlist.isCurrentIndex(index) : false;
					if (matchIndex)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					// The list is redrawn only when a reset happened.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the row's cached file through the bound service, or through a DELETE intent
			// when the service is not bound.
			case 19: // delete cached file
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.delete(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public final void onItemClick(int index)
	{
		// A negative index, for example from a row without a position, plays nothing.
		if (index < 0)
		{
			return;
		}

		playTrackAt(index);
		getNowPlayingTag();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628593601_86fc9d15be");
	}

	@Override
	public void onDestroy()
	{
		if (infoLookupTask != null)
		{
			infoLookupTask.cancel(true);
			infoLookupTask = null;
		}
		contextMenuItem = null;
		if (trackTitleBlinker != null)
		{
			trackTitleBlinker.stop();
		}
		// Cleared before the superclass is destroyed, so no later callback uses the old service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands this playlist to the service and plays its current index, or 0 without a
			// playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
					startService(intent);

					getNowPlayingTag();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1628593601_86fc9d15be");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this list it moves to the previous track; otherwise only
				// the playlist cursor moves and the list is redrawn, with nothing played.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same rule as previous, moving forward with the MANUAL reason.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode and shows a
				// toast for the new one.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
				// playlist or mode counts as OFF.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * For example, title "Song", artist "A", year "1999" give "Song (A, 1999)". A link item gets
	 * its uri appended, and an item without a title uses its uri. A non-empty result is wrapped in
	 * the listening_to string; an empty one is returned as it is.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				boolean hasArtist = false;
				String artist = item.artist;
				boolean hasAlbum = false;
				String album = item.album;
				boolean hasYear = false;
				String year = item.year;

				hasArtist = (artist != null) && (artist.length() > 0);
				hasAlbum = (album != null) && (album.length() > 0);
				hasYear = (year != null) && (year.length() > 0);
				// The parentheses are only added when at least one of artist, album or year is
				// present.
				if (hasArtist || hasAlbum || hasYear)
				{
					title = title + " (";
					if (hasArtist)
					{
						title = title + artist;
						if (hasAlbum)
						{
							title = title + ", " + album;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title = title + album;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}

				text = title;
				// The uri is only appended for items that report a shareable uri.
				if (item.hasShareableUri())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				// An item without a title uses its uri; a null or empty uri leaves the text empty.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					text = item.uri;
				}
			}
		}

		if (text.length() > 0)
		{
			text = getString(R.string.listening_to, text);
		}
		return text;
	}

	/**
	 * Marks that a configuration change keeps this instance's data; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
