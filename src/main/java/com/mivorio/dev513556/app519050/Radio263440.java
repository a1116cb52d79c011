/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, drives
 * playback through a bound AudioService, and manages downloads through a bound AudioCacheService.
 * The playlist comes from one of two places. onCreate builds it directly from resource arrays, or,
 * when those arrays mark it as expandable, asks the Radio263440_PlaylistManager service for it.
 * That service answers with local broadcasts to PlaylistManagerReceiver, which swaps the playlist
 * in, syncs it with the audio service and rebuilds the adapter. onStart binds both services and
 * registers three receivers, and onStop saves the playlist and undoes all of that, so the two must
 * stay paired. AudioServiceReceiver mirrors the service's state, position and now-playing text
 * into the controls, while context-menu group ids select ringtone, share, track-info and cache
 * actions, and track info passes through managed dialogs 3 (progress) and 2 (result).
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

public class Radio263440 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean firstRunPending = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker ThemeChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Both stay -1 while no ringtone request is pending. permissionRequestCode holds the
	 * context-menu group (1 ringtone, 2 notification, 3 alarm), which is also passed as the
	 * permission request code. pendingRingtoneType holds the playlist position of the chosen
	 * track, and the paths that end a request reset both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * Set only when onToolbarSwatchReady gets a swatch other than -1, and then painted onto the
	 * music_controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * Stays -1 until onCreate replaces it with StationNames' default index; the share paths use it
	 * to name the station when no track text is available.
	 */
	int stationId = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created lazily by showToast and then reused, so a new message replaces the text of the toast
	 * on screen instead of stacking another one.
	 */
	private Toast toast = null;
	
	/**
	 * Placeholders until applyThemeColor runs at the end of onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	
	/**
	 * audioService is set by audioServiceConnection and cleared in onDestroy; serviceConnected
	 * turns true once the binder arrives. serviceBinding stays true from bindService until onStop,
	 * so onStart does not bind a second time while a connection is pending. cacheBound keeps
	 * bindService's result, so a failed cache bind is tried again on the next onStart.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean serviceConnected = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. onServiceConnected
	 * or setupAdapter, whichever first has both a playlist and a service, acts on it and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When true and no autoplay index is set, track 0 is played on the next connect or adapter
	 * setup; onCreate sets it false.
	 */
	private boolean resumeFromStart;
	
	/**
	 * These flags gate the context-menu entries and their handlers, and as initialised here only
	 * sharing is on. shareMenuVisible decides whether the options menu keeps its share action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Last text given to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	
	/**
	 * cacheSyncTask is started each time the cache service connects and cancelled in onStop;
	 * cacheTask is only cleared when that service disconnects.
	 */
	private CacheSyncTask cacheSyncTask;
	private TrackInfoHolder cacheTask;
	
	/**
	 * True when the resource track types say the playlist has to be expanded by the playlist
	 * manager. It selects the background load in onCreate, the status check in onRestart, the save
	 * in onStop and whether a refresh item is needed, and it survives recreation through the
	 * instance state.
	 */
	private boolean playlistExpandable;
	
	/**
	 * refreshMenuItem is held only while refreshNeeded keeps the refresh item in the menu.
	 * progressActionPending records a request to expand that item made before it existed, so
	 * onCreateOptionsMenu can apply it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressActionPending;
	private boolean refreshNeeded;
	
	// Saved state for track info dialog
	private View trackInfoView;
	/**
	 * showingTrackInfo is true while dialog 2 should be visible. trackInfoItem is the item whose
	 * info is being fetched behind dialog 3, and trackInfoTask is that fetch. The string fields
	 * and trackInfoScrollY are what dialog 2 displays, and they go into the instance state so the
	 * dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a write on one thread is seen by reads on others. isNewBadHtml compares item
	 * ids with it, and it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	private boolean retainingInstance;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time label between visible and invisible, so the elapsed time flashes
	 * while playback is paused. It is started on the Paused state and stopped on the others, with
	 * the label then forced back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created while the activity is constructed, on the UI thread, so runnables posted from lookup
	 * callbacks touch the views there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate; it stays -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is taken from the ServiceBinder's serviceRef; the code below checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;
			updatePlaybackUi();
			
			// The receiver only starts the blink when a Paused broadcast arrives, so a pause that
			// happened before this binding is caught here.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			
			if (playlist != null) {
        		if (audioService != null) {
        			Playlist servicePlaylist = audioService.getPlaylist();
        			// An empty service gets this playlist without autoplay. A service already
        			// holding the same playlist keeps its own instance, which this activity and
        			// its adapter then share, so the current index and state stay in step.
        			if (servicePlaylist == null || servicePlaylist.size() == 0) {
        				audioService.setPlaylist(playlist);
        				audioService.playerType = 3;
        				audioService.setAutoPlay(false);
        			
        			} else if (playlist.isSamePlaylist(servicePlaylist)) {
        				playlist = servicePlaylist;
        				audioService.playerType = 3;
        				audioService.setAutoPlay(false);
        				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(servicePlaylist);
        				}
        			}
        			// autoPlayTrack wins over resumeFromStart, and both are cleared once acted on
        			// so that setupAdapter does not play the track again.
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
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
		}
	};
	
	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		// Returns null while the service plays another playlist, so the seek bar only acts on this
		// playlist's playback.
		@Override
		AudioService getAudioService() {
			return isPlayingThisPlaylist() ? audioService : null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// switchCache runs before mergeCache, and both run before the sync task, so the task
			// sees the cache only after both calls have returned. The task is given this activity
			// explicitly because it reads the activity's playlist and services.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio263440_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio263440.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
        	// Only cacheTask is cleared here; audioCacheService stays set until onStop unbinds it.
        	cacheTask = null;
		}
	};
	
	/**
	 * Polls the service once per second and reschedules itself only while the service is playing,
	 * so the loop ends by itself on pause or stop. A position of -1 shows 0:00. It posts on the
	 * seek bar when one is attached, otherwise on the time label.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
		
	};
	
	/**
	 * Applies the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * current one, a failed load triggers an expansion from the resources, and an expansion error
	 * collapses the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Starts true, so an idle service with no playlist counts as playing this one and
        		// is handed the new playlist. A missing service gives false; otherwise the
        		// service's playlist is compared with the old local one.
        		boolean audioServicePlayingThis = true;
        		if (audioService == null) {
        			audioServicePlayingThis = false;
        		} else {
        			Playlist servicePlaylist = audioService.getPlaylist();
        			if (servicePlaylist != null) {
        				audioServicePlayingThis = servicePlaylist.isSamePlaylist(playlist);
        			}
        		}
        
        		// The modes are read before the swap because the loaded playlist carries its own;
        		// the saved preferences win.
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();

        		// The manager hands its result over through a static slot rather than the intent;
        		// a null result leaves the current playlist in place.
        		Playlist temp = Radio263440_PlaylistManager.getLoadedPlaylist();
        		if (temp != null) {
        			playlist = temp;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			// Synced with the service before the adapter is built, so the rows show the
        			// service's current track, and saved afterwards so the file holds the merged
        			// index and state.
        			syncWithServicePlaylist(playlist);
        		
        			setupAdapter();
        			
        			savePlaylistFile();
        			
        			if (audioServicePlayingThis) {
        				audioService.setPlaylist(playlist);
        				audioService.playerType = 3;
        			}

        			// The UI refresh and the blink start follow the same rules as on service
        			// connection.
        			updatePlaybackUi();
        			if (audioService != null) {
        				if (isPlayingThisPlaylist()) {
        					if (audioService.getState() == AudioService.PlaybackState.Paused) {
        						if (blinkTimer != null) {
        							blinkTimer.start();
        						}
        					}
        				}
        			}
        		}
			} else if ("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so the playlist is rebuilt by expansion from
				// the resource arrays.
				refreshPlaylist();
			} else if ("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same replacement as for a loaded playlist but without the save, because the
        		// expand request already asked the manager to save afterwards. The refresh
        		// progress is collapsed whether or not a playlist came back.
        		boolean audioServicePlayingThis = true;
        		if (audioService == null) {
        			audioServicePlayingThis = false;
        		} else {
        			Playlist servicePlaylist = audioService.getPlaylist();
        			if (servicePlaylist != null) {
        				audioServicePlayingThis = servicePlaylist.isSamePlaylist(playlist);
        			}
        		}
        		
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        		Playlist temp = Radio263440_PlaylistManager.getLoadedPlaylist();
        		if (temp != null) {
        			playlist = temp;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncWithServicePlaylist(playlist);

        			setupAdapter();

        			if (audioServicePlayingThis) {
        				audioService.setPlaylist(playlist);
        				audioService.playerType = 3;
        			}
        		}
        		
        		hideRefreshAction();
			} else if ("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has any effect.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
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
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped, so these controls only follow this
			// playlist's playback.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				
				switch (state) {
				// Preparing shows the new title, switches to the pause button, stops any blink and
				// resets the seek bar and clock to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updateControls(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stop blanks the title unless the title shows the no_track text, which is
					// left as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updatePlaybackUi restarts the once-a-second progress poll, besides
					// refreshing the title and clock.
					updatePlaybackUi();
					updateControls(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updateControls(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				
        		// Every state change redraws all rows, so per-track indicators follow the service.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes in the SEEK_POSITION extra and defaults to 0; the time
					// label is updated even without a seek bar.
					int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and the title shows
				// something other than no_track, new text is blanked. For example, stopped with
				// the title "Station A", a broadcast of "Song" sets "".
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
				// Error text replaces the track title; a broadcast without a message changes
				// nothing.
				String e = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
				if (e != null) {
					setTrackTitle(e);
				}
			}
		}
		
	}
	
	/**
	 * Receives SetRingtoneService's success and error broadcasts, and ignores both.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int primarySwatch) {
		// -1 means no toolbar swatch, so the current background stays. applyThemeColor still runs
		// with the primary swatch, which may itself be -1.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(primarySwatch);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio263440_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		return ThemeChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * With -1, the colour is the text colour of a context themed with the toolbar_theme attribute,
	 * or the previous themeColor if that attribute resolves to 0; any other value is used
	 * directly. The accent is derived from the same toolbar theme. The play, pause and stop icons
	 * and the title and time text are tinted with themeColor.
	 */
	private void applyThemeColor(int primarySwatch) {
		if (primarySwatch == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = primarySwatch;
		}
        accentColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
    		accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}
        
        // Set button colors
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(themeColor);
        }
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio263440_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			viewStub.setInflatedId(View.NO_ID);
			// The stub is filled with radio_controls; if inflation yields no view, the stub is
			// hidden.
			View v = viewStub.inflate();
			if (v == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Each control is looked up only if not set yet, and wired only when the layout contains
		// it.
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
		// The seek bar gets its listener here; the seekBar field itself is filled in onStart and
		// cleared in onStop.
		SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
		if (seekBarView != null) {
			seekBarView.setOnSeekBarChangeListener(seekListener);
		}
		// The RecyclerView and its LinearLayoutManager are set up before any playlist exists,
		// because setupAdapter and the scroll helpers depend on them.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (stationId == -1) {
        	stationId = StationNames.getDefaultIndex(this);
        }
		
        boolean needToGetInfo = false;
        // needToGetInfo is true when the saved state shows that the info dialog was open or a
        // lookup was running. A saved trackInfoItem means dialog 3 has to restart its lookup.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	needToGetInfo = showingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		needToGetInfo = true;
        	}
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	// Restoring the status text through setTrackTitle puts it back on screen before the
        	// service connects.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	needToGetInfo = false;
        }
		
		Intent intent = getIntent();
		// The autoplay index is taken only on a fresh start, so a recreated activity does not play
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		resumeFromStart = false;

        // When the manager is idle, an expandable playlist is requested from it in the background,
        // and a plain one is built here from four resource arrays. The max age is 86,400,000 ms
        // (1*24*60*60*1000, one day), or 0 when track info was open or being fetched.
        if (!Radio263440_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio263440_track_types,
            		R.array.Radio263440_track_files);

        	if (playlistExpandable) {
        		refreshNeeded = true;
        		long maxAge = 0;
        		if (!needToGetInfo && !showingTrackInfo) {
        			maxAge = 1 * 24 * 60 * 60 * 1000;
        		}
        		
        		// Tell the playlist manager to load the playlist in the background.
        		requestPlaylistLoad(maxAge);
        	} else {
	    		// The playlist gets a fixed name, the AUTOMATIC source and this class as owner;
	    		// shuffle comes from preferences and repeat starts OFF. refreshPlaylist builds
	    		// with the same settings.
	    		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    		builder.name = "Radio263440/radio_playlist_43";
	    		builder = builder.addTracks(this, R.array.Radio263440_track_files, R.array.Radio263440_track_titles,
	    				R.array.Radio263440_track_descriptions, R.array.Radio263440_track_types);
	    		builder.source = Playlist.PlaylistSource.AUTOMATIC;
	    		builder.shuffleMode = getShuffleMode();
	    		builder.repeatMode = Playlist.RepeatMode.OFF;
	    		builder.ownerClassName = getClass().getName();
	    		playlist = builder.build();
	    		
	    		setupAdapter();
        	}
        } else {
        	// While the manager is already loading, the playlist stays null until its broadcast
        	// arrives. On a fresh start the expandable flag is recomputed, and a running expansion
        	// shows the refresh progress.
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Radio263440_track_types,
                		R.array.Radio263440_track_files);
        		refreshNeeded = playlistExpandable;
        	}
			if (Radio263440_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Uses the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: // show track info
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view; OK and cancel both clear
			// showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: // get track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and clears the item, so the lookup is not resumed after
			// recreation. It also removes the dialog, so the dialog is built anew next time.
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
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// A running lookup is cancelled and its item cleared before the activity goes away.
		if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
		}
    	trackInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The list position is saved on each pause, ready for restoreScrollPosition when the
		// adapter is next set up.
		saveScrollPosition();
		
		retainingInstance = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the context-menu groups, so each result maps back to its
		// ringtone type, while pendingRingtoneType carries the track position. Only the first
		// result is checked, because each request asks for one permission.
		switch (requestCode) {
		// These requests call setRingtone(). Try again.
		case 1:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case 2:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case 3:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Always reset the request state.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the saved manager status picks the action on return:
		// EXPANDED runs the expansion again, and SAVED loads the file with a one-day max age.
		// Other statuses do nothing.
		if (playlistExpandable) {
			boolean allowAds = false;
			if (!allowAds) {
				AdManager.refresh();
			}
			PlaylistStatus status = Radio263440_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(1 * 24 * 60 * 60 * 1000);
			}
		}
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The keys match the reads in onCreate. The info dialog's scroll offset is read from its
		// scroll view only while the dialog is showing; otherwise no offset is written.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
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

	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The START intent with the player-type extra 3 binds with BIND_AUTO_CREATE, which creates
		// the service if needed. serviceBinding prevents a second bind before the connection
		// callback arrives.
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService's result is kept, so a failed bind is tried again on the next start.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once with the local broadcast manager and set back to null
		// in onStop, giving one registration per start.
		if (audioServiceReceiver == null) {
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
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Looked up again because onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio263440_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}
		// The sync task reads the cache service, so it is cancelled before that service is
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		// Unbinding also covers a bind whose connection callback has not arrived yet.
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
		// The view references are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// The blink stops and the label is made visible, so it is not left hidden.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		hideRefreshAction();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateContextMenu, and the group id picks
		// the action; an id of -1 goes to the superclass.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		Intent serviceStart = null;
		switch (group) {
		// Ringtone kinds first need the write-settings permission on Android 6 and later, then the
		// storage permission; both paths end in setRingtone.
		case 1: // ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}
			break;
		case 3: // alarm
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}
			break;
		case 4: // share
			// Share builds the text with getListeningText and falls back to listening_to with the
			// station name. A missing playlist or item shows an error toast instead.
			if (shareEnabled) {
				String description = null;
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(id);
					if (selected != null) {
						description = getListeningText(selected);
						if (description.length() == 0) {
							description = getString(R.string.listening_to, StationNames.getName(this, stationId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		// Only the item is stored here; showing dialog 3 runs onPrepareDialog, which starts the
		// lookup.
		case 6: // track info
			if (playlist != null) {
				AudioItem selected = playlist.getItem(id);
				if (selected != null) {
					trackInfoItem = selected;
					showDialog(3);
				}
			}
			break;
		case 11: // download and play
			if (playlist == null) {
				break;
			}
			AudioItem selected = playlist.getItem(id);
			// Missing items, live streams and items that aren't downloadable are skipped.
			if (selected == null || !selected.isDownloadable() || selected.type.isLiveStream()) {
				break;
			}

			// Prepares a PLAY PendingIntent for the audio service with the track index, the player
			// type, the playlist id, the manager's action prefix and the title, plus a nested
			// PendingIntent that loads the playlist file. The cache service downloads the uri and
			// receives the PendingIntent; with no bound cache service, the same request goes as a
			// DOWNLOAD intent to AudioCacheService.
			String uri = selected.uri;
			int playRequestCode = RequestCodes.next();
			Playlist currentPlaylist = playlist;
			
			String audioTitle = selected.title; 
			
			Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", id);
			playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			if (currentPlaylist != null) {
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
					Radio263440_PlaylistManager.getActionPrefix());
			if (audioTitle != null && !audioTitle.isEmpty()) {
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", audioTitle);
			}
			// Includes the playlist file name
			Intent loadIntent = Radio263440_PlaylistManager.createLoadIntent(this, "Radio263440_playlist.json");
			// Each PendingIntent gets a fresh request code from RequestCodes.next. Extras don't
			// count when the system matches PendingIntents, so an equal earlier one would
			// otherwise be handed back with its old extras.
			PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
			playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
			PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
			if (pendingIntent != null) {
				if (audioCacheService != null) {
					audioCacheService.download(uri, false, true, pendingIntent);
				} else {
					Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio263440");
			} else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
			}
			break;
		case 12: // offline
			if (playlist == null) {
				break;
			}
			selected = playlist.getItem(id);
			if (selected == null || !selected.isDownloadable() || selected.type.isLiveStream()) {
				break;
			}
			uri = selected.uri;
			// Queues a download without autoplay, either through the bound service or by a
			// DOWNLOAD intent.
			if (audioCacheService == null) {
				Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
				startService(intent);
			} else {
				audioCacheService.queueDownload(uri);
			}
			break;
		case 13: // remove from cache
			// Needs a bound cache service; the download of that item's uri is cancelled.
			if (playlist == null || audioCacheService == null) {
				break;
			}
			selected = playlist.getItem(id);
			if (selected == null) {
				break;
			}
			uri = selected.uri;
			audioCacheService.cancelDownload(uri);
			break;
		case 14:
		case 15: // play
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio263440");
			break;
		case 16: // pause
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track. The intent is started after the switch.
			if (audioService == null || playlist == null ||
					!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)) {
				break;
			}
        	audioService.playerType = 3;
			audioService.setAutoPlay(false);
			serviceStart = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
			break;
		case 17: // stop
			if (audioService == null || playlist == null ||
					!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(id)) {
				break;
			}
        	audioService.playerType = 3;
			audioService.setAutoPlay(false);
			serviceStart = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			break;
		case 18: // stop and update the cache entry
			if (audioService == null || playlist == null) {
				break;
			}
			// If the row is the current track of this playlist, playback is stopped first. In both
			// cases the stored progress for the uri is set to 0 when the cache service is bound,
			// and the rows are redrawn.
			boolean updateList = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
	        	audioService.playerType = 3;
				audioService.setAutoPlay(false);
	        	audioService.stopPlayback();
				if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(id), 0);
				}
				updateList = true;
			} else if (audioCacheService != null) {
				audioCacheService.setProgress(playlist.getUri(id), 0);
				updateList = true;
			}
			if (updateList) {
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
			}
			break;
		case 19: // delete
			if (playlist == null) {
				break;
			}
			selected = playlist.getItem(id);
			if (selected == null) {
				break;
			}
			// Deletion goes to the bound cache service, or as a DELETE intent when the service is
			// unbound.
			if (audioCacheService == null) {
				Intent intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selected.uri);
				startService(intent);
			} else {
				audioCacheService.delete(selected.uri);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (serviceStart != null) {
			startService(serviceStart);
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The position becomes each entry's id and the group id names the action, and
		// onContextItemSelected reads both back. Entries appear only for a valid position and
		// enabled features, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2: // show track info
			if (!showingTrackInfo || trackInfoView == null) {
				// The dialog was just dismissed. Don't show it again.
				return;
			}
			// The title falls back to track_has_no_title. Artist, album, year, shoutcast and
			// description each hide their heading, divider and text when empty and show them
			// otherwise.
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					textView.setText(getString(R.string.track_has_no_title));
				} else {
					textView.setText(trackInfoTitle);
				}
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The offset is applied in a posted runnable, after the new text has been laid
					// out. For example, a saved offset of 300 scrolls the view 300 pixels down.
					ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollview != null) {
						final ScrollView scroll = scrollview;
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;
		case 3: // get track info
			final AudioItem item = trackInfoItem;
			// With no item the lookup can't run, so an error toast is posted instead.
			if (item == null) {
				if (handler != null) {
					handler.post(new Radio263440ErrorToast(this));
				}
				return;
			}
			// Live streams get a StreamInfoTask only when isNewBadHtml accepts the uri; otherwise
			// the info is shown at once with empty stream info.
			if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					trackInfoItem = item;
					StreamInfoTask streamTask = new StreamInfoTask(new Radio263440DownloadListener(this, item));
					trackInfoTask = streamTask;
					streamTask.execute(item.uri);
					return;
				}
				showTrackInfo(item, StreamInfo.empty());
				return;
			}
			trackInfoItem = item;
			TrackInfoCallback callback = new Radio263440TrackInfoCallback(this, item);
			// Bundled assets are opened with the folder prefix: folder "music" and uri "a.mp3"
			// open "music/a.mp3", and an empty or null folder leaves the uri as it is. If opening
			// fails, the state is cleared and showing the info is posted instead. Other items go
			// to RemoteTrackInfoTask with their uri.
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(callback);
				trackInfoTask = assetTask;
				try {
					String fileName = item.uri;
					String folderName = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
					if (folderName != null && !"".equals(folderName)) {
						fileName = folderName + "/" + fileName;
					}
					AssetFileDescriptor afd = getAssets().openFd(fileName);
					assetTask.execute(afd);
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
			    	trackInfoItem = null;
	        		if (handler != null) {
	        			handler.post(new Radio263440ShowTrackInfoTask(this, item));
	        		}
				}
			} else {
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
				trackInfoTask = remoteTask;
				remoteTask.execute(item.uri);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon. The refresh item is kept only
        // when refreshNeeded, and a pending progress request is applied now that the item exists.
        if (shareMenuVisible) {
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveScrollPosition();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio263440");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeat, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String description = "";
			// Prefers the service's now-playing text plus the current item's shareable uri; for
			// example, the title "Song" gives listening_to("Song"), then a space and the uri. Next
			// comes the playlist's current item, and last the station name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = getListeningText(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(sendIntent);
			handled = true;
			break;
		// The shuffle items return false, so the superclass also handles them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
        	if (audioService != null) {
        		startService(new Intent(audioService.getStopAction(),
        			null, Radio263440.this, audioService.getClass()));
        	}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Clears the lookup state at once, then posts the dialog swap to the UI thread, since the
	 * callback may arrive on another thread.
	 */
	// The steps of showing track info that Radio263440DownloadListener, Radio263440TrackInfoCallback and Radio263440ShowTrackInfoTask call.
	void showTrackInfoWithStreamInfo(AudioItem item, StreamInfo info) {
		showTrackInfo(item, info);
	}

	/**
	 * hideTrackInfo, enableShareButton and insertTrackInfoIntoFavouritesView clear the lookup
	 * task, the item and the dialog scroll offset respectively, for the helper classes that call
	 * them.
	 */
	void hideTrackInfo() {
		trackInfoTask = null;
	}

	void enableShareButton() {
		trackInfoItem = null;
	}

	void insertTrackInfoIntoFavouritesView() {
		trackInfoScrollY = 0;
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
    	trackInfoItem = null;
    	
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the fields are filled and dialog 2 is
					// shown; onPrepareDialog then copies the fields into its view.
					removeDialog(3);
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
			        	StringBuilder sb = new StringBuilder();
			        	trackInfoShoutcast = sb.toString();
						trackInfoDescription = item.description;
					} else {
						// With stream info, the song title goes under the item title after a blank
						// line: "Station" and "Song" give "Station", two line breaks, then "Song".
						// The shoutcast block lists the online status (any status other than 0),
						// listeners, peak, maximum and bitrate on separate lines.
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
			        	StringBuilder sb = new StringBuilder();
			        	sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			        	sb.append(newline);
			        	sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			        	sb.append(newline);
			        	sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			        	sb.append(newline);
			        	sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			        	sb.append(newline);
			        	sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			        	trackInfoShoutcast = sb.toString();
						trackInfoDescription = item.description;
					}
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	private void checkRingtonePermission(int ringtoneType, final int position) {
		// Stores the request so the permission callbacks can finish it. Without storage
		// permission, a rationale dialog or a direct request follows, using the ringtone kind as
		// the request code. With permission, setRingtone runs now and the state is reset.
		permissionRequestCode = ringtoneType;
		pendingRingtoneType = position;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	        		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

	        	showPermissionDialog(getString(R.string.file_save_permission_request),
			    		new DialogInterface.OnClickListener() {
			    	    		@Override
			    	    		public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio263440.this,
				                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
			    	    		}
			    	    	},
		    				new DialogInterface.OnCancelListener() {
		    					@Override
		    					public void onCancel(DialogInterface dialog) {
		    						permissionRequestCode = -1;
		    						pendingRingtoneType = -1;
		    					}
		    				}
	        	);
	        } else {
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    ringtoneType);
	        }
		} else {
			switch (permissionRequestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			// Always reset the request state.
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	private void setRingtone(int position, int ringtoneType) {
		// Refuses with a toast when storage isn't mounted, the playlist or item is missing, the
		// item is a live stream, or a ringtone is requested on a device without telephony.
		// Otherwise SetRingtoneService gets the item, the folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Throws for any type other than ringtone, notification or alarm; the callers here pass
		// only those three.
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	
	private boolean canWriteSettings() {
	    boolean canWrite = true;
        // The write-settings permission exists from API 23 (M); earlier versions count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    private void requestPlaylistLoad(long maxAge) {
		// Sends LOAD for the playlist file with the given max age; the result comes back through
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.action.LOAD", null,
				this, Radio263440_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263440_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }
    
	private void requestWriteSettingsPermission(int ringtoneType, final int position) {
		// Opens the system write-settings screen for this package with request code 50;
		// onActivityResult picks the pending request up again.
		permissionRequestCode = ringtoneType;
		pendingRingtoneType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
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
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
		    		}
		    	},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}
	
	private void showPermissionDialog(String message,
    		DialogInterface.OnClickListener onClickListener,
    		DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument;
		// cancelling goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
    }
	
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
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; otherwise any phone type other
		// than NONE does.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Updates this playlist, the service's playlist and the PLAYLIST_MODE preference, so that
		// getShuffleMode reads the choice back; commit writes synchronously.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	            editor.commit();
	        }
		}
		
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}
	
	// Sets the repeat mode and provides immediate user feedback.
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service, the local playlist and the REPEAT_MODE preference are updated together;
		// getRepeatMode reads the preference back when a playlist is loaded.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	            editor.commit();
	        }
		}
		
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}
	
	private String getListeningText(AudioItem item) {
		// Builds the title followed by artist, album and year in parentheses, keeping only
		// non-empty parts, then the shareable uri. For example, title "Song", artist "A", no album
		// and year "1999" give "Song (A, 1999)". Without a title the uri is used alone. An empty
		// result returns "", and anything else is wrapped in listening_to.
		String s = "";
		if (item != null) {
			s = item.title;
			if (s == null || s.length() == 0) {
				s = "";
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				}
			} else {
				String artistName = item.artist;
				String composerName = item.album;
				String conductorName = item.year;
				boolean needArtist = artistName != null && artistName.length() > 0;
				boolean needComposer = composerName != null && composerName.length() > 0;
				boolean needConductor = conductorName != null && conductorName.length() > 0;
				
				if (needArtist || needComposer || needConductor) {
					s += " (";
					if (needArtist) {
						s += artistName;
						if (needComposer) {
							s += ", ";
							s += composerName;
							if (needConductor) {
								s += ", ";
								s += conductorName;
							}
						} else if (needConductor) {
							s += ", ";
							s += conductorName;
						}
					} else if (needComposer) {
						s += composerName;
						if (needConductor) {
							s += ", ";
							s += conductorName;
						}
					} else if (needConductor) {
						s += conductorName;
					}
					s += ")";
				}
				if (item.hasShareableUri()) {
					if (s.length() > 0) {
							s += " ";
					}
					s += item.uri;
				}
			}
		}
		
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}
	
    private static String getEventName() {
    	String eventName = "Radio".toLowerCase() + "_event";
    	return eventName;
    }
	
	private void playTrack(int position) {
		// Sets the playlist's current index first, then takes the row's item from the adapter.
		// With a service, the playlist is handed over and a PLAY intent with the index is started.
		// Clearing trackTitleView makes updatePlaybackUi set the title again, and without a
		// connection the play intent is also used to bind.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (selected != null && audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
	        playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
	        startService(playIntent);
	        trackTitleView = null;
		    if (serviceConnected) {
		        updatePlaybackUi();
	        } else {
	        	serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        }
		}
	}

	private void updatePlaybackUi() {
		// Returns early unless the service plays this playlist. With a current track, it sets the
		// title if the view reference was cleared, updates the clock and restarts the
		// once-a-second poll while playing. Without a current track the clock shows 0:00.
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		boolean playing = audioService.hasCurrentTrack();
		if (playing) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTime(TimeFormatter.format(position));
			} else {
				setCurrentTime("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			if (isPlaying) {
				if (currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		} else {
			setCurrentTime("0:00");
		}
		updateControls(audioService.isPlaying());
	}
	
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void updateControls(boolean playing) {
		// The pause button shows only while playing this playlist, and the play button otherwise;
		// both are looked up lazily.
		boolean helper = playing && isPlayingThisPlaylist();

        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
           	playButton.setVisibility(helper ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
           	pauseButton.setVisibility(helper ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private boolean isNewBadHtml(String id) {
		// False for a null id or for an id equal to lastBadHtml.
		return id != null && !id.equals(lastBadHtml);
	}
	
	private void setTrackTitle(String title) {
		// Stored first, so the text survives recreation even when the view is not available.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Back from the write-settings screen: with the permission and a pending request, the
			// storage-permission step runs; otherwise the request is dropped.
			if (canWriteSettings()) {
				
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					// We have permission now and have a pending request.
					checkRingtonePermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				// We don't have permission. Give up.
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		
		if (viewId == R.id.play) {
			// Play hands this playlist to the service and starts its current index, or index 0
			// without a playlist.
			if (audioService != null) {
	            audioService.setPlaylist(playlist);
	        	audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio263440");
			}
			return;
		}
		
		if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			
		} else if (viewId == R.id.prev) {
			// Previous and next go to the service while it plays this playlist; otherwise only the
			// local current index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
			
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
			// there is no playlist or mode.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	private SharedPreferences getPrefs() {
		// One private preferences file holds both the shuffle and the repeat choice.
		return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// The saved preference comes first, then the playlist's mode, then the service's, then
		// SEQUENTIAL. valueOf throws for a stored name that is not a constant.
		String saved = getPrefs().getString("PLAYLIST_MODE", null);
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

	private Playlist.RepeatMode getRepeatMode() {
		// Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	// Carries the service's current track and state over to a newly loaded playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. If the service's playlist is not the
		// same as the new one by isSamePlaylist, the method returns without handing it over. When
		// aligning, the service's index is kept if it still points at the service's current item;
		// otherwise that item is searched in the new playlist by item, then by uri. Then the state
		// is copied and the service takes the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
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
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private void setupAdapter() {
		// Creates the adapter once and afterwards only swaps its playlist, then restores the
		// scroll position.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
		    recyclerView.setAdapter(new PlaylistAdapter(Radio263440.this, Radio263440.this, Radio263440.this, playlist, R.layout.audio_list_row_radio263440));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();
    	if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean previouslyPlaying = false;
				previouslyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Because && binds before ||, the track plays when the service is stopped, or
				// paused on another playlist; paused on this playlist, nothing starts. The request
				// is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !previouslyPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				resumeFromStart = false;
			} else if (resumeFromStart) {
				boolean previouslyPlaying = false;
				previouslyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !previouslyPlaying) {
					playTrack(0);
				}
				resumeFromStart = false;
			}
    	}
	}
	
	private void restoreScrollPosition() {
		// Reads the position saved by saveScrollPosition, defaulting to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION (no row fully visible) is stored as 0. The playlist's playback state and
			// current index are stored next to it.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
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
	 * Runs in the background after the cache service connects, bringing cache entries in line with
	 * the files on disk and with the service's playback. It returns whether any entry changed, and
	 * onPostExecute then redraws the rows unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio263440 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Boolean changed = false;
			final Playlist currentPlaylist = activity.playlist;
			final AudioCacheService cacheService = activity.audioCacheService;
			if (currentPlaylist != null && cacheService != null) {
				// True when NetworkState reports a connection; only then are queued entries sent
				// for download.
				boolean allowNonWifiUse = NetworkState.isConnected();
				final AudioService service = activity.audioService;
				if (service != null) {
					boolean previouslyPlaying = currentPlaylist.isSamePlaylist(service.getPlaylist());
					// While the service plays another playlist, current is the empty item, so no
					// row counts as current.
					AudioItem current = !previouslyPlaying ? AudioItem.empty() : service.getCurrentItem();
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String id = item.uri;
						boolean isCurrent = item.matches(current);
						if (cacheService.contains(id)) {
							CacheItem cacheItem = cacheService.getCacheItem(id);
							// A pinned entry whose file is gone is unpinned. A DOWNLOADED entry is
							// pinned when its file exists and reset to NONE otherwise. A file
							// counts only if it has a non-empty name and exists on disk.
							if (cacheItem.cached) {
								boolean fileExists = cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(cacheService.getCachePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									// Pinned but the file is missing.
									cacheService.setCached(id, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(cacheService.getCachePath(cacheItem.fileName)).exists();
								if (fileExists) {
									cacheService.setCached(id, true);
								} else {
									// Remove references to missing file.
									cacheService.setState(id, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state; 
							// With a connection, QUEUED entries of downloadable, non-live items
							// are queued again. Otherwise a PLAYING or STREAMING entry that is not
							// the service's current track becomes STOPPED.
							if (!allowNonWifiUse || cacheState != CacheItem.CacheState.QUEUED) {
								if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!previouslyPlaying || !isCurrent)) {
									cacheService.setState(id, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							} else if (item.isDownloadable() && !item.type.isLiveStream()) {
								cacheService.queueDownload(item.uri);
							}
						}
						
						// The current track's entry takes the service's state: STREAMING or
						// PLAYING while playing, PAUSED while paused, and no change otherwise.
						if (previouslyPlaying && isCurrent) {
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									cacheService.setState(id, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									cacheService.setState(id, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (service.isPaused()) {
								cacheService.setState(id, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// The service is not running: only check the cached files.
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String id = item.uri;
						if (cacheService.contains(id)) {
							CacheItem cacheItem = cacheService.getCacheItem(id);
							if (cacheItem.cached) {
								boolean fileExists = cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(cacheService.getCachePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									// Pinned but the file is missing.
									cacheService.setCached(id, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(cacheService.getCachePath(cacheItem.fileName)).exists();
								if (fileExists) {
									cacheService.setCached(id, true);
								} else {
									// Remove references to missing file.
									cacheService.setState(id, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when something changed and the task wasn't cancelled.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}
	
	private void refreshPlaylist() {
		
		// Places a playlist built without tracks, with the same name and settings as onCreate's,
		// in the manager's static slot. It then sends EXPAND with the four resource arrays and the
		// file name, asking for a save afterwards. The refresh progress shows until
		// PLAYLIST_EXPANDED or an expansion error arrives.
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio263440_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio263440/radio_playlist_43";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio263440_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263440_track_files);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263440_track_titles);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263440_track_descriptions);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263440_track_types);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263440_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	private void showRefreshAction() {
		// Without the menu item yet, the request is remembered in progressActionPending and
		// applied in onCreateOptionsMenu.
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		progressActionPending = pending;
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActionPending = false;
	}
	
	private void savePlaylistFile() {
		// The playlist reaches the manager through its static slot, and the SAVE intent names the
		// file to write.
		Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Radio263440.PlaylistManager.action.SAVE",
				null, this, Radio263440_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263440_playlist.json");
		Radio263440_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio263440");
	}
}
