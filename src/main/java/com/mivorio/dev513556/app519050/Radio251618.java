/*
 * Drives a radio-style playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and steers a bound AudioService by sending it start-service intents, while a bound
 * AudioCacheService keeps a download record for each track. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of these, so service
 * broadcasts reach this screen only while it is started. The playlist comes either from resource
 * arrays or from the playlist manager service's loaded and expanded broadcasts. It is then
 * reconciled with the service's own copy and handed to the adapter through refreshList. Context
 * menu choices fan out by group id into playback, cache, sharing and sound-setting actions. Track
 * info lookups run as background tasks whose callbacks end in showTrackInfo and the dialog hooks.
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
import android.graphics.Color;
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
 * Serves as the row click and context menu listener for PlaylistAdapter and as the click listener
 * for the control buttons, so taps end up in onItemClick, onCreateContextMenu and onClick below.
 */
public class Radio251618 extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Obtained in onCreate and used to register and unregister the receivers in onStart and
	 * onStop; every broadcast this screen handles is process-local.
	 */
	private LocalBroadcastManager localBroadcastManager;

    private static boolean firstRun = true;

	/**
	 * Created anew each time the cache service connects and cancelled in onStop; it reads this
	 * activity's fields through its owner reference from a background thread.
	 */
	private CacheSyncTask cacheTask;

	private TrackInfoHolder cacheJob;

	/**
	 * Each receiver field is non-null exactly while its receiver is registered, which is what
	 * keeps onStart from registering twice and onStop from unregistering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Station id handed to StationNames.getName for the fallback share message when no track text
	 * can be built.
	 */
	int stationId = -1;

    /**
     * Colours arrive from the base activity with -1 meaning none. A -1 title colour leaves the
     * control strip background untouched, and the accent value goes to applyToolbarColor, which
     * treats -1 as taking the text colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout musicControlFrame = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlFrame != null) {
				musicControlFrame.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio251618_activity_title);
	}

	/**
	 * Lower-cases the fixed label and appends a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container that onCreate fills, after the base class
		// has done its own delayed loading.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	//=== Audio Service ===

	private TextView trackTitleView;
	private String statusText;
	private int toolbarColor;
	/**
	 * White with its alpha byte masked from 0xff down to 0xdf (223 of 255), so the default accent
	 * is a slightly translucent white until applyToolbarColor replaces it.
	 */
	private int accentColor = Color.WHITE & 0xdfffffff;
	/**
	 * Field initialisers run in order, so this starts equal to the masked white above.
	 */
	private int accentColorAlt = accentColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * serviceBound is set by the connection callback; serviceBinding marks a bindService call that
	 * may not have connected yet. onStart binds only when both are false, and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds bindService's return value from onStart and is also set by the connection callback, so
	 * onStop unbinds only a binding that was actually made.
	 */
	private boolean cacheBound;
	/**
	 * These flags gate both the menu entries built in onCreateContextMenu and the handlers in
	 * onContextItemSelected; at their initial values only the share entry is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The visibility the next blink tick will apply; each tick flips it.
	 */
	private boolean blinkVisible = false;

	private AudioService audioService;
	private Playlist playlist;
	private AudioCacheService audioCacheService;

	/**
	 * Bound to the thread that constructs the activity, so task callbacks can post dialog work
	 * onto that thread through showTrackInfo and onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		// Returns the service only while it holds this screen's playlist; in every other case the
		// listener is given null.
		@Override
		AudioService getAudioService() {
			return isPlayingThisPlaylist() ? audioService : null;
		}
	};
	/**
	 * Polls the service once a second while it plays: each run copies the position to the bar and
	 * the time label, and it reposts itself only while isPlaying still holds, so the loop ends by
	 * itself once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none: the label shows 0:00 while the bar
				// is still given -1.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// The repost goes through whichever view exists, the seek bar when present and
					// otherwise the time label.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick applies blinkVisible to the time label and then flips it, so the label alternates
	 * between shown and hidden. The Paused state starts it, while Preparing, Playing, Stopped and
	 * onStop stop it and force the label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs when a binding from onStart or playTrack completes. The service is read through the
		// binder's reference, and the null checks that follow cover a reference that yields
		// nothing.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			// Refreshes title, time label and buttons at once, so a screen reopened mid-playback
			// does not wait for the next broadcast.
			updateNowPlayingUi();

			// If service is paused, start blink timer
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// If we have a playlist, give it to the service, updating current item
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that is the same as this one replaces the local
				// object, so both sides share one current index and state and the adapter shows
				// the service's copy. A non-empty service playlist that differs is left untouched.
				// An empty or missing one is replaced by this screen's list.
				Playlist servicePlaylist = audioService.getPlaylist();
				// If service already has a playlist, synchronise it with the list
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If service is playing most up to date playlist, sync the list
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Give the service the playlist built from this activity
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// If assigned track index, automatically start playing that track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// If autoplay pending, automatically start playing first track
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared here; the service reference itself is dropped in
		// onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at the shared index file and merges this screen's own index
		// into it, then starts a CacheSyncTask to reconcile the cache records with files on disk
		// and with the playback state.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			// Cache index file names
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio251618_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Radio251618.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			// The cache service reference stays in place; cacheBound false keeps onStop from
			// unbinding a connection that is gone.
			cacheBound = false;
			cacheJob = null;
		}
	};

	// receives notifications from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist that belongs to another screen are ignored completely,
			// so they never overwrite this screen's title or time.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			String playerState;
			String playerNowPlayingText;
			int seekPosition;

			// The position extra defaults to 0 when missing. This branch returns early, so the
			// list is not redrawn on every position tick.
			if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			} else if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
				// Now playing
				playerState = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
				// throws for a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);

				switch (state) {
					// A new track is starting: the title is taken from the service, the pause
					// button is shown, blinking stops and the bar and label go back to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Only the pause case leaves the progress untouched and starts the blink, so a
					// paused position flashes until playback resumes or stops.
					case Paused: {
						// Now paused in current playlist
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					case Stopped: {
						// Now stopped in current playlist
						if (seekBar == null) {
							// onStop clears the seek bar field, so it is looked up again before
							// being reset to zero.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A track title is cleared on stop, but the "no track" placeholder and a
						// null status are left as they are.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				// Every state change redraws the rows so the playing or paused marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				playerNowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");

				// An empty or missing text falls back to the "no track" placeholder. While the
				// service is stopped, a real text is blanked whenever a real title is already
				// shown. For example, with status "Song A" and state Stopped, an incoming "Song B"
				// becomes "".
				if (playerNowPlayingText == null || playerNowPlayingText.length() == 0) {
					playerNowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						playerNowPlayingText = "";
					}
				}
				setTrackTitle(playerNowPlayingText);

			} else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
				playerNowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");

				// A null error message leaves the current title in place.
				if (playerNowPlayingText != null) {
					setTrackTitle(playerNowPlayingText);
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
	 * With -1 the accent comes from the toolbar theme's text colour; if no toolbar theme is set
	 * (id 0), the accent keeps its previous value. accentColorAlt is then derived from the theme's
	 * accent, falling back to accentColor. The play, pause and stop icons and the title and time
	 * texts are tinted with accentColor.
	 */
	private void applyToolbarColor(int accent) {
		if (accent == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			accentColor = accent;
		}
		accentColorAlt = accentColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView icon;
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			// SRC_IN keeps the icon's shape from its own alpha and replaces every pixel's colour
			// with the accent.
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;
		text = (TextView) findViewById(R.id.track_title);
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

	//=== Media Controls ===

	// changes to false after initial ui setup
	private boolean autoPlayPending;

	/**
	 * Index of the track to start once both the playlist and the service are ready; -1 means none.
	 * It is read from the launching intent only on a fresh start.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True only when a service is bound, a playlist exists and isSamePlaylist accepts the
	 * service's playlist. Most UI updates go through this check, so state belonging to another
	 * screen's playlist is not shown here.
	 */
	private boolean isPlayingThisPlaylist() {
		// If Not Playing, do nothing
		if (audioService == null) {
			return false;
		}

		// If empty playlist, do nothing
		if (playlist == null) {
			return false;
		}

		// If playing a different playlist, do nothing
		if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		// Play, pause and stop do nothing until a service is connected. Play first hands the
		// playlist to the service and then asks it to start the playlist's current index, or index
		// 0 when there is no playlist.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
					startService(i);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio251618");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the service itself moves to the
				// previous track. Otherwise only the local current index moves and the list
				// redraws, and no playback starts.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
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
			} else if (id == R.id.next) {
				// Same split as previous: the service advances when it plays this playlist;
				// otherwise the local index moves by a manual advance.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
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
			} else if (id == R.id.indicator_shuffle) {
				// The current mode is read through getShuffleMode, so a saved preference decides
				// which way the toggle flips.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF, so the first tap then selects ONE_TRACK.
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
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist and saves its name under
	 * REPEAT_MODE, which the playlist receiver reads back on every load or expansion. Menu callers
	 * pass null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread and returns only once the
				// preference is stored.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be the same
	 * object, and saves it under PLAYLIST_MODE. getShuffleMode reads that key before any other
	 * source.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Playing counts only for this screen's playlist, and exactly one of play and pause is
	 * visible. For example, a service playing another screen's list still shows the play button
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playMode = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playMode) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playMode) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is pulled from the
	 * service only when the title view reference has been cleared by onStop or playTrack;
	 * otherwise the text broadcasts keep it current.
	 */
	private void updateNowPlayingUi() {
		// Update the UI from the service
		if (audioService != null) {
			// Set playing text and seek bar position if playing this playlist
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Removing the pending runnable before posting keeps repeated calls
							// from stacking several one-second loops.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The view is looked up lazily because onStart and broadcasts can arrive before the reference
	 * is set.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The local index is set first so the list can mark the row even without a service. The call
	 * then stops when the adapter has no item at that position, which covers an out-of-range index
	 * or a missing adapter.
	 */
	private void playTrack(int position) {
		// Set current item in the playlist model
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// If track index is valid, send play intent to AudioService
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem == null) {
			return;
		}

		// Playback needs a service reference, so the bind branch below runs only when a reference
		// outlived its binding; the connection callback then refreshes the UI.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
			startService(i);

			// Clearing the cached view makes updateNowPlayingUi take the new title from the
			// service.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * statusText keeps the last text shown so it can be saved with the instance state and compared
	 * with the "no track" placeholder.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	//=== Playlist ===

	private int pendingRequestType = -1;
	/**
	 * Together with pendingRequestType this holds a sound request while a permission dialog or the
	 * settings screen is open; -1 means nothing pending. The types 1, 2 and 3 are ringtone,
	 * notification and alarm, the same numbers as the menu groups and permission request codes.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast is reused so a new message replaces the one on screen rather than queuing behind
	 * it.
	 */
	private Toast toast = null;
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 is not a track action and goes to the base class. Besides the groups built
	 * above, groups 11 to 19 cover playing, pausing, stopping, resetting, downloading and deleting
	 * the same track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		int groupId = item.getGroupId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (groupId) {
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// Shows the progress dialog; its onPrepareDialog branch starts the
						// metadata lookup for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 1: // ringtone
				if (ringtoneAllowed) {
					// Below API 23 canWriteSettings is always true; on newer systems the user is
					// first sent to the system write-settings screen, and onActivityResult resumes
					// from there.
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					} else {
						// Show a rationale as to why we need this permission.
						setSoundWithSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					} else {
						// Show a rationale as to why we need this permission.
						setSoundWithSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					} else {
						// Show a rationale as to why we need this permission.
						setSoundWithSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4: // share
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(trackIndex);
						if (ai != null) {
							// An empty formatted message falls back to the station text.
							String message = formatNowPlaying(ai);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			case 14:
			case 15: // play track
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio251618");
				break;
			case 16: // pause
				if (audioService != null && playlist != null) {
					// Pause acts only when the row is the current item of the very playlist the
					// service is playing, so a long press on another row cannot pause an unrelated
					// track.
					boolean ready = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (ready) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean ready = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (ready) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // reset track
				// When the row is the service's current track, playback stops before the stored
				// progress goes back to zero. For any other row only the progress is reset, and
				// only when the cache service is bound.
				if (audioService != null && playlist != null) {
					boolean ready = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (ready) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Live streams and items that are not downloadable are skipped without a
					// message. A bound cache service queues the URI directly; otherwise the cache
					// service is started with a DOWNLOAD intent and autoplay off.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 11: // download and play when ready
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds a play intent carrying the track index, playlist id, manager
						// prefix and title, plus a pending load intent so the service can reload
						// the saved playlist file before playing. Each PendingIntent gets a fresh
						// request code so separate requests do not resolve to one shared intent
						// and overwrite each other's extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						// Set up a pending intent to send to the cache service to
						// tell the audio service to play the new track by index when it becomes available
						Intent audioIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio251618_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", trackTitle);
						}

						// The load intent lets the service reload the saved playlist before playing
						Intent loadIntent = Radio251618_PlaylistManager.createLoadIntent(this, "Radio251618_playlist.json");
						PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						audioIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", loadPending);

						// Play pending intent is processed by AudioService when track is ready
						PendingIntent playPending = PendingIntent.getService(this, requestCode, audioIntent, 0);

						// The play intent travels with the download, either through the bound
						// cache service or inside a DOWNLOAD intent that starts it.
						if (playPending != null) {
							// Hand the pending autoplay intent to the cache service
							if (audioCacheService != null) {
								boolean autoplay = true;
								audioCacheService.download(audioItem.uri, false, autoplay, playPending);
							} else {
								// Otherwise start cache service to download the item first
								intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playPending);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio251618");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Deletion goes through the bound cache service when one exists, otherwise through a
			// DELETE intent that starts it.
			case 19: // delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.delete(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Each handled group reports true even when its checks stopped it from acting.
		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio251618");
	}

	/**
	 * File name shared by save, load and expand requests; the download-and-play branch passes the
	 * same literal to the load intent.
	 */
	private static final String CACHED_PLAYLIST_ID = "Radio251618_playlist.json";

    /**
     * Result of Playlist.isExpandable over the type and file arrays. When true the playlist comes
     * from the manager service rather than being built inline, and onStop and onRestart save or
     * reload it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item.
     */
    private boolean refreshNeeded;

    /**
     * Expands the refresh item's action view as a busy indicator, or remembers the request until
     * the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE request, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.action.SAVE", null, this, Radio251618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", CACHED_PLAYLIST_ID);
        Radio251618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * refreshPlaylist. A max age of 0 is passed instead of 24 hours while track info is pending.
     */
    private void loadPlaylist(long refreshIntervalMillisecs) {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.action.LOAD", null, this, Radio251618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", CACHED_PLAYLIST_ID);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIntervalMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist of the same name, "Radio251618/radio_playlist_99",
     * with the same settings as the inline build in onCreate, then asks it to expand the four
     * resource arrays into it and save the result. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio251618_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio251618/radio_playlist_" + 99;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio251618_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251618_track_files);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251618_track_titles);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251618_track_descriptions);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251618_track_types);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", CACHED_PLAYLIST_ID);
        intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Aligns the loaded playlist with the one the audio service is playing
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is searched in the loaded list,
                    // first as an item and then by URI. For example, with service index 2 pointing
                    // at another item, the current item's position in the loaded list is used, and
                    // an index of -1 leaves the loaded index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Handles the manager's results for the load, expand and save requests made above.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the service have no playlist or the same one?
                boolean hasNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode comes from the saved preference, OFF when absent, and shuffle from
                // getShuffleMode, whatever was stored with the file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();

	            // The loaded playlist is taken from the manager's static slot, not from the
	            // broadcast intent.
	            Playlist cachedPlaylist = Radio251618_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    // Loaded copies get the saved repeat mode, else OFF, and the shuffle mode
                    // from getShuffleMode, whatever was saved with them.
                    playlist = cachedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    // The loaded copy is written back at once with the modes just applied.
                    savePlaylist();

                    // Give the service the loaded playlist
                    if (hasNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // If service is paused, start blink timer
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
            } else if ("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached copy exists, so the list is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Does the service have no playlist or the same one?
	            boolean hasNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as the loaded case, except that nothing is saved here because the
                // expand request already asked the manager to save.
                Playlist expandedPlaylist = Radio251618_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

	                // Give the service the expanded playlist
	                if (hasNewPlaylist) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
	                }
                }
                // The spinner stops even when no expanded playlist is available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // error refreshing playlist
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * saved row.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio251618);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean refresh = false;
            // An autoplay request starts only when the service is stopped, or paused while
            // isSamePlaylist reports false; the local flag holds isSamePlaylist's result despite
            // its name. For example, a service paused on this same list is left paused, and a
            // playing service is never interrupted.
            if (autoPlayTrack >= 0) {

                boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                refresh = audioService.isStopped() || audioService.isPaused() && !isNewPlaylist;
                if (refresh) {
                    // Go to specified track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                refresh = audioService.isStopped() || audioService.isPaused() && !isNewPlaylist;
                if (refresh) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to do, so autoPlayPending stays as it
                // is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, so the repeat and shuffle choices are shared with any screen that opens
     * the same file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * The saved preference wins, then the local playlist's mode, then the service's, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode trackOrder = null;
		String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null) {
			trackOrder = Playlist.ShuffleMode.valueOf(saved);
		}
		if (trackOrder == null) {
			if (playlist != null) {
				trackOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				trackOrder = audioService.getShuffleMode();
			} else {
				trackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
        return trackOrder;
    }

    /**
     * Uses this activity's own preferences and defaults to row 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
	    if (sharedPrefs != null) {
		    int listIndex = sharedPrefs.getInt("listIndex", 0);
		    if (layoutManager != null) {
			    layoutManager.scrollToPosition(listIndex);
		    }
	    }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the playback
     * state name and current index of the playlist.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = 0;
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION) {
                listIndex = first;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
	                    editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }



	//=== M A I N ===

	@Override
	protected boolean isParentReachable() {
		// The checker is static, so every instance shares one reachability check.
		return parentReachability.isReachable(this, "material");
	}

	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

	/**
	 * Set true when state is retained for a configuration change and cleared in onPause.
	 */
	private boolean configChanging;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio251618_activity_title);

		boolean trackInfoPending = false;

		// Swaps the stub for the radio control layout. NO_ID leaves the inflated root's own id in
		// place, and the stub is hidden if inflation yields nothing.
		ViewStub audioControlFrame = (ViewStub)findViewById(R.id.music_controls);
		if (audioControlFrame != null) {
			audioControlFrame.setLayoutResource(R.layout.radio_controls);
			audioControlFrame.setInflatedId(View.NO_ID);
			View replaceView = audioControlFrame.inflate();
			if (replaceView == null) {
				audioControlFrame.setVisibility(View.GONE);
			}
		}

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
		// The seek listener is attached here, while the seekBar field itself is filled in onStart.
		SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
		if (seekBarView != null) {
			seekBarView.setOnSeekBarChangeListener(seekListener);
		}

        // use this setting to improve performance is you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


	    // === Restore State when app was closed ===
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}

		// === Get extra from Intent ===
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreating the screen after
		// rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Reset on every create, so only autoPlayTrack can trigger playback on launch.
		autoPlayPending = false;

		// === Configure Playlist ===
        if (!Radio251618_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251618_track_types, R.array.Radio251618_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
				// Load the cached playlist, refreshing it when older than a day
	            long maxAge = showingTrackInfo || trackInfoPending ? 0 : 60L * 60L * 1000L * 24L; // 24 hours
	            loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio251618/radio_playlist_" + 99;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio251618_track_files,
                        R.array.Radio251618_track_titles,
                        R.array.Radio251618_track_descriptions,
                        R.array.Radio251618_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
			// A load is already running, so no new request is made and its result arrives through
			// the receiver registered in onStart. The flags are recomputed only on a fresh start,
			// since a restored bundle already holds them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio251618_track_types,
					R.array.Radio251618_track_files);
				refreshNeeded = playlistExpandable;
			}
	        if (Radio251618_PlaylistManager.isExpanding(this)) {
		        startRefreshAnimation();
	        }
        }

		// === Volume control ===
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// === Load Ad ===
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			screenRotation = defaultDisplay.getRotation();
		}

		// Theme colours apply until onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Screen rotation caching
	private int screenRotation = -1;

	@Override
	public void onStart() {
		super.onStart();

        // Reloaded on every start so a changed player type preference takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService reports whether the binding is being set up, which is what onStop later
			// checks before unbinding.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (audioServiceReceiver == null) {
			// Register our AudioServiceReceiver to update UI while app is active
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
		}

		if (ringtoneReceiver == null) {
			// Register our SetRingtoneReceiver for ringtone results
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

        if (playlistReceiver == null) {
            // Register our PlaylistManagerReceiver to respond to playlist loaded
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev513556.app519050.Radio251618.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

		// Has an effect only when the service is already connected; on a fresh bind the connection
		// callback does the same work.
		updateNowPlayingUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

        // Runs every time the screen leaves the foreground, so the scroll position survives being
        // stopped or destroyed.
        saveListState();

		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        // Only an expandable playlist is fetched again after a restart: an EXPANDED status expands
        // once more and a SAVED status reloads the file with the 24-hour limit. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio251618_PlaylistManager.getStatus(this);

            // Expand the playlist again or reload the saved copy
            if (playlistStatus == PlaylistStatus.EXPANDED) {
	            refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(60L * 60L * 1000L * 24L); // 24 hours
            }
        }
	}

    /**
     * Saves only if the manager is not already saving. The cache task is cancelled with
     * interruption. An established or pending binding is unbound. The title and seek bar references are
     * dropped so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio251618_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) interrupts the background work; AsyncTask then skips onPostExecute, and
            // the loops in the task stop at their next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            // Stops the one-second progress loop posted on the time label.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

		stopRefreshAnimation();
    }

	@Override
	public void onDestroy() {
		// The lookup is cancelled before the base class tears down, so its callbacks do not act on
		// a finished screen.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
	}
	
	//=== Options menu ===

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionAllowed) {
			MenuItem shareActionProviderItem = menu.findItem(R.id.share);
			if (shareActionProviderItem != null) {
				shareActionProviderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionProviderItem != null) {
					shareActionProviderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionProviderItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
        }

	    if (refreshNeeded) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (progressPending) {
			    startRefreshAnimation();
		    }
	    } else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * The keys saved here must match the ones read back in onCreate. The dialog's scroll offset is
     * captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

	    if (trackInfoItem != null) {
		    savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
	    }
	    savedInstanceState.putString("LastBad7Html", lastFailedHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Builds the share text in priority order: the service's current title wrapped in
			// listening_to unless it is the "no track" placeholder, followed by the item's URI
			// when it may be shared; else the selected playlist item through formatNowPlaying;
			// else the station text. For example, title "Song" with a shareable URI U gives
			// listening_to("Song") + " U".
			case R.id.share: {
				String message = "";

				// First check if song is now playing
				if (audioService != null && audioService.hasCurrentTrack()) {
	            	String title = audioService.getNowPlayingText();
	            	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
	            	}

	            	// Then check podcast info
	            	AudioItem mediaInfo = audioService.getCurrentItem();
	            	if (mediaInfo != null && mediaInfo.hasShareableUri()) {
	            		if (message.length() > 0) {
	            			message += " ";
	            		}
	            		message += mediaInfo.uri;
	            	}
				// or last selected song
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = formatNowPlaying(playlist.getCurrentItem());
				}

				// Finally use default message
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

		 		Intent sendIntent = new Intent();
		    	sendIntent.setAction(Intent.ACTION_SEND);
		    	sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			case R.id.refresh: {
                // The position is saved first so that restoreListPosition can scroll back after
                // the expanded list arrives.
                saveListState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio251618");
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// Always answers with the "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
                handled = true;
				break;
			}
			// The shuffle items leave handled false, so the base class also receives these
			// selections.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:  {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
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
		}

        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * The title gains a bracketed list of venue, date and location, followed by the URI when the
	 * link may be shared. For example, "Song" with venue "Hall" and location "Town" gives "Song
	 * (Hall, Town)". Without a title the URI alone is used. The result is wrapped in
	 * listening_to unless it is empty.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				// The album, artist and year fields are read as venue, date and location. With
				// only date "D" and location "L", "Song" becomes "Song (D, L)".
				String venue = audioItem.album;
				String date = audioItem.artist;
				String location = audioItem.year;

				boolean hasVenue = venue != null && venue.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				boolean hasLocation = location != null && location.length() > 0;

				if (hasVenue || hasDate || hasLocation) {
					title += " (";
					if (hasVenue) {
						title += venue;
						if (hasDate) {
							title += ", " + date;
						}
						if (hasLocation) {
							title += ", " + location;
						}
					} else if (hasDate) {
						title += date;
						if (hasLocation) {
							title += ", " + location;
						}
					} else if (hasLocation) {
						title += location;
					}
					title += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				message = title;
			} else {
				// Without a title the URI is used whether or not hasShareableUri holds.
				String itemUri = audioItem.uri;
				if (itemUri != null && itemUri.length() > 0) {
					message = audioItem.uri;
				}
			}
		}
		if (message.length() > 0) {
			message = getString(R.string.listening_to, message);
		}
		return message;
	}

	/**
	 * Registered in onStart for the ringtone results; neither action changes anything on this
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//=== Track Info Dialog ===

	private TrackInfoTask metadataTask;
	/**
	 * volatile makes a write from one thread visible to the next read on another. It is saved and
	 * restored under "LastBad7Html" and compared in isNewFailure.
	 */
	volatile String lastFailedHtml;

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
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
	 * Each check that fails ends the call with a long toast: external storage must be mounted, the
	 * index must be valid, the item must not be a live stream, and a ringtone needs telephony.
	 * Only then is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		boolean externalStorageIsMounted = isExternalStorageMounted();

		if (!externalStorageIsMounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE is treated as lacking it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The runtime write-settings check exists only from API 23; older systems report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener that tells them apart by whichButton, while back
		// or tapping outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request code equals the sound type (1, 2 or 3), so onRequestPermissionsResult knows
	 * which sound to set. The pending fields stay filled while the user answers and are cleared
	 * only on the immediate path or by the dialog callbacks.
	 */
	void setSoundWithPermission(int ringtoneType, int trackIndex) {
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int requestCode = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE: // OK
										ActivityCompat.requestPermissions(Radio251618.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE: // Cancel
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});

				// Callback for response is handled in onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
			// Callback for response is handled in onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
			return;
		} else {
			// With storage permission already granted the sound is set directly; for example, code
			// 2 maps to TYPE_NOTIFICATION.
			switch (requestCode) {
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
			}
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need first and then opens the system write-settings screen for this package
	 * with request code 50, which onActivityResult handles.
	 */
	void setSoundWithSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE: // OK
							Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							manageIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
							startActivityForResult(manageIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE: // Cancel
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * The track comes from pendingTrackIndex because the result carries only the code; empty grant
	 * arrays mean the request was cancelled. The pending fields are cleared after every result,
	 * including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// Once the user returns from the settings screen, a granted permission moves on to the
			// storage permission step with the stored request; a refusal drops it.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The text shown in the info dialog, restored in onCreate so the dialog can be rebuilt after
	 * recreation.
	 */
	AudioItem trackInfoItem; // saved to restart track info when activity is re-created
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Creates the toast once and then only swaps its text, so each new message replaces the one on
	 * screen.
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

	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * True when the value is non-null and differs from the stored failure value; callers pass the
	 * item's URI.
	 */
	private boolean isNewFailure(String md5) {
		return md5 != null && !md5.equals(lastFailedHtml);
	}

	// True when the cached file for the given name exists
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	void hideTrackInfoProgress() {
		metadataTask = null;
	}

	void resetTrackInfoState() {
		trackInfoItem = null;
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * May be called from a task callback. The task references are cleared at once, and the dialog
	 * work is posted to the handler so it runs on the handler's thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String metadataText = "";
					// Stream details are added only for real stream info; the empty instance
					// leaves just the item title. A status other than 0 reads as online. For
					// example, item title "Station" with song "Tune" gives "Station", a blank
					// line, then "Tune".
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;

						metadataText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						metadataText += lineSeparator;
						metadataText += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						metadataText += lineSeparator;
						metadataText += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						metadataText += lineSeparator;
						metadataText += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						metadataText += lineSeparator;
						metadataText += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this kind of result.
					trackInfoShoutcast = metadataText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// All fields are set before showDialog because onPrepareDialog reads them when
					// the dialog is shown.
					showDialog(2);
					isNewFailure(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The Activity keeps each created dialog until removeDialog discards it. Id 2 inflates the
	 * info layout into trackInfoView for onPrepareDialog and for saving the scroll offset; both
	 * closing paths clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: // track info
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
				return dialog;

			case 3: // track info loader
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts a running lookup and discards the dialog, so the next
				// showDialog(3) builds it fresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				return dialog;

		}
		dialog = super.onCreateDialog(id);
        return dialog;
	}

	/**
	 * Runs before every showing. For the info dialog, each of the five sections appears only when
	 * its text is non-empty, and its heading and divider line follow the same visibility.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View view;
		TextView textView;

		int visibility;

		switch (id) {
			case 2: // item info
				if (showingTrackInfo && trackInfoView != null) {
					// Title
					textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						visibility = View.VISIBLE;
						if (view != null) {
							view.setVisibility(visibility);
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
						if (view != null) {
							view.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					// Album
					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						visibility = View.VISIBLE;
						if (view != null) {
							view.setVisibility(visibility);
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
						if (view != null) {
							view.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					// Year
					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						visibility = View.VISIBLE;
						if (view != null) {
							view.setVisibility(visibility);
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
						if (view != null) {
							view.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					// SHOUTcast
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						visibility = View.VISIBLE;
						if (view != null) {
							view.setVisibility(visibility);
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
						if (view != null) {
							view.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					// Description
					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						visibility = View.VISIBLE;
						if (view != null) {
							view.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(visibility);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the text has been laid out;
								// scrolling earlier would be clamped to the old content height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						visibility = View.GONE;
						if (view != null) {
							view.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}
				}
				break;
			// The lookup starts here, so every showing of the progress dialog launches a task.
			// Live streams fetch stream info unless isNewFailure rejects the URI, in which case
			// empty info is shown at once. Assets are opened from the playlist folder, and other
			// items are fetched remotely by URI.
			case 3:
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {

						final AudioItem audioItemCompose = audioItem;
						if (isNewFailure(audioItem.uri)) {
							trackInfoItem = audioItem;
							StreamInfoTask.DownloadListener taskListener = new Radio251618DownloadListener(this, audioItemCompose);

							StreamInfoTask task = new StreamInfoTask(taskListener);
							metadataTask = task;
							task.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						trackInfoItem = audioItem;

						TrackInfoCallback taskListener = new Radio251618TrackInfoCallback(this, audioItem);

						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(taskListener);
							metadataTask = task;
							try {
								String fileAssetPath;
								// The asset path joins folder and URI with a slash when a folder
								// is set; for example, folder "audio" and URI "a.mp3" give
								// "audio/a.mp3".
								String fileAssetFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
								boolean hasFolder = fileAssetFolder != null && !"".equals(fileAssetFolder);
								if (hasFolder) {
									fileAssetPath = fileAssetFolder + "/" + audioItem.uri;
								} else {
									fileAssetPath = audioItem.uri;
								}
								task.execute(getAssets().openFd(fileAssetPath));
							} catch (IOException ioe) {
								ioe.printStackTrace();

								metadataTask = null;
								trackInfoItem = null;

								if (handler != null) {
									final AudioItem failedItem = audioItem;
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											isNewFailure(failedItem.uri);
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskListener);
							metadataTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed through a post
					// rather than during its own preparation.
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reconciles cache records with files on disk and with the service's playback state, reading
	 * the owner's fields from a background thread. It returns whether any record changed, and
	 * every loop stops early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio251618 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean dataSetChanged = false;

			Playlist currentPlaylist = owner.playlist;
			if (currentPlaylist != null && owner.audioCacheService != null) {
				boolean wifiConnected = NetworkState.isWifi();

				final AudioService service = owner.audioService;
				if (service != null) {
					boolean trackPlaying = currentPlaylist.isSamePlaylist(service.getPlaylist());
					// When the service plays another list, its current item is replaced by the
					// empty item and trackPlaying is false, so the playback-state branches below
					// are skipped.
					AudioItem nowPlaying = trackPlaying ? service.getCurrentItem() : AudioItem.empty();

					for (int i = 0, cnt = currentPlaylist.size(); i < cnt && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String assetUri = audioItem.uri;
						boolean nowPlayingUri = audioItem.matches(nowPlaying);

						if (owner.audioCacheService.contains(assetUri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(assetUri);

							// Check for a deleted cache file to reset caching UI
							if (cacheItem.cached) {
								// A downloaded file counts as found when it exists on disk. When it
								// is not found, the record is marked not downloaded.
								boolean cacheFileFound = owner.cacheFileExists(cacheItem.fileName);
								if (!cacheFileFound) {
									owner.audioCacheService.setCached(assetUri, false);
									dataSetChanged = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileFound = owner.cacheFileExists(cacheItem.fileName);
									if (cacheFileFound) {
										owner.audioCacheService.setCached(assetUri, true);
									} else {
										owner.audioCacheService.setState(assetUri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;

							// On Wi-Fi, queued downloadable tracks that are not live streams are
							// queued again. Otherwise a row still marked PLAYING or STREAMING that
							// is not the service's current track is set to STOPPED; for example,
							// an old PLAYING row becomes STOPPED once the service plays a
							// different row.
							if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
								boolean ready = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
								if (ready) {
									owner.audioCacheService.queueDownload(audioItem.uri);
								}
							} else {
								// If previous state was now playing or streaming, reset it
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!trackPlaying || !nowPlayingUri) {
										owner.audioCacheService.setState(assetUri, CacheItem.CacheState.STOPPED);
										dataSetChanged = true;
									}
								}
							}
						}

						// Check for audio service playing state to reset list UI
						if (trackPlaying && nowPlayingUri) {
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									owner.audioCacheService.setState(assetUri, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setState(assetUri, CacheItem.CacheState.PLAYING);
								}
								dataSetChanged = true;
							} else if (service.isPaused()) {
								owner.audioCacheService.setState(assetUri, CacheItem.CacheState.PAUSED);
								dataSetChanged = true;
							}
						}

					}
				} else {
					// Without a service only the file checks run, and playback states are left as
					// they are.
					for (int i = 0, cnt = currentPlaylist.size(); i < cnt && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String assetUri = audioItem.uri;

						if (owner.audioCacheService.contains(assetUri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(assetUri);

							// Check for a deleted cache file to reset caching UI
							if (cacheItem.cached) {
								boolean cacheFileFound = owner.cacheFileExists(cacheItem.fileName);
								if (!cacheFileFound) {
									owner.audioCacheService.setCached(assetUri, false);
									dataSetChanged = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileFound = owner.cacheFileExists(cacheItem.fileName);
									if (cacheFileFound) {
										owner.audioCacheService.setCached(assetUri, true);
									} else {
										owner.audioCacheService.setState(assetUri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
							}
						}
					}
				}
			}

			return dataSetChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task skips the redraw; otherwise the boxed result decides whether the
			// list is redrawn.
			if (isCancelled()) {
				return;
			}
			Boolean dataSetChanged = (Boolean) result;
			if (dataSetChanged) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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

}
