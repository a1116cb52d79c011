/*
 * Runs a playlist screen for radio streams and tracks: it builds or loads a playlist, lists it in
 * a RecyclerView, and sends play, pause, stop, skip and seek requests to a bound playback service
 * through intents. onStart binds a playback service and a download cache service and registers
 * three local broadcast receivers; onStop saves the playlist, unbinds and unregisters, so the
 * service fields can be null or out of date between those calls and callers test them first.
 * Loading, expanding and saving the playlist happen in a separate playlist manager service whose
 * broadcasts replace the shown playlist and pass it on to the playback service. Each row's context
 * menu offers track info, fetched by background tasks behind a progress dialog, and setting the
 * track as ringtone, notification or alarm sound after a two-step permission flow. It also offers
 * sharing and download actions. Shuffle and repeat choices go into shared preferences and are
 * applied again whenever a playlist is rebuilt.
 */
package com.mivorio.dev513556.app519050;

import android.Manifest;
import android.app.Activity;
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

import com.mivorio.dev513556.app519050.Playlist.PlaylistSource;
import com.mivorio.dev513556.app519050.Playlist.RepeatMode;
import com.mivorio.dev513556.app519050.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio263620 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Station index used to name the station in share text; it stays -1 until onCreate fills in
	 * the default index.
	 */
	int radioId = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist position of a set-sound
	 * request that is waiting on a permission. Both are -1 when no request waits.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	
	/**
	 * onStart replaces this with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private boolean retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * Asks updateAdapter and the playback connection to start track 0 once both the playlist and
	 * the service are ready. onCreate clears it.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps its refresh item. It is set only for an expandable playlist
	 * and is kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh animation was asked for before the menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is there.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * serviceBound is set by the connection callback, while serviceBinding marks a bind call still
	 * in flight. Together they stop onStart from binding twice and let onStop unbind even before
	 * the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private TrackInfoHolder cacheHandle;
	private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and restored with the instance state.
     */
    private String statusText;
	/**
	 * These flags enable the matching context menu entries and their handlers; of the three sound
	 * flags, none starts true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled controls the per-row share entry, and shareActionEnabled controls the share
	 * action in the toolbar.
	 */
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	  
   private CacheSyncTask cacheSyncTask;
   
    
   private static boolean autoStartEnabled = true;
   /**
    * A single checker shared by every instance of this activity, used only by isParentReachable.
    */
   private static ParentChecker themeChecker = new ParentChecker();

	
	/**
	 * True while the track info dialog should be shown. It is saved so that onPrepareDialog can
	 * refill the dialog after recreation. The trackInfo strings below hold its text, and each null
	 * or empty one hides its section.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's scroll view. onSaveInstanceState reads it from the view and
	 * onPrepareDialog applies it again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog for the progress dialog reads it. It is
	 * cleared when a result is shown, a fetch fails or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by hasNewLastBadHtml: a live stream whose uri equals it gets
	 * empty stream info at once instead of a new server request. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
    /**
     * One Toast reused by showToast, so quick taps on the indicators replace its text rather than
     * queue several toasts.
     */
    private Toast toast = null;
	
	/**
	 * Tint for the control icons and the title and time text. applyThemeColor replaces the initial
	 * value when a theme text color or swatch text color is known.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;

	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True only when the playback service is bound, a playlist is shown and the service holds the
	 * same playlist. Controls, broadcasts and the seek listener use it to decide whether an event
	 * concerns this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Request code 50 marks the return from the system write-settings screen that
	 * requestWriteSettingsPermission opens. If the app may now write settings and a request is
	 * stored, the save resumes with the stored type and position; if not, the stored request is
	 * dropped. All results still reach the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					onSaveRequested(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar and indicator buttons. Play hands the shown playlist to the service
	 * and starts it at the playlist's current index, or 0 without a playlist. Prev and next go
	 * through the service only when it plays this playlist; otherwise they move the local index
	 * and redraw the list, and without a playlist they show an error toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				svcIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
				startService(svcIntent);
				getAnalyticsEventType();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio263620");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other resolved mode becomes
			// SEQUENTIAL.
			ShuffleMode updateS = resolveShuffleMode();
			if (updateS == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or mode
			// counts as OFF, so the first tap then gives ONE_TRACK.
			RepeatMode updateR = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (updateR) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Context menu items carry the playlist position as item id and the action as group id.
	 * Example: group 2 with id 5 asks to set row 5 as notification sound. That goes straight to
	 * onSaveRequested when system settings are writable and through the write-settings dialog
	 * otherwise. Every handled group returns true, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int default_id = item.getItemId();
		// Items without an id are not playlist entries, so the superclass handles them.
		if (default_id == -1) {
			return super.onContextItemSelected(item);
		}

		int group_id = item.getGroupId();
		switch (group_id) {
		case 6: // Track info
			if (playlist != null) {
				// The progress dialog starts the lookup in onPrepareDialog by reading
				// pendingTrackInfoItem, so the item must be set before showDialog(3).
				AudioItem currentItem = playlist.getItem(default_id);
				if (currentItem != null) {
					pendingTrackInfoItem = currentItem;
					showDialog(3);
				}
			}
			break;

		case 1: // Ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					onSaveRequested(1, default_id);
				} else {
					requestWriteSettingsPermission(1, default_id);
				}
			}
			break;

		case 2: // Notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					onSaveRequested(2, default_id);
				} else {
					requestWriteSettingsPermission(2, default_id);
				}
			}
			break;

		case 3: // Alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					onSaveRequested(3, default_id);
				} else {
					requestWriteSettingsPermission(3, default_id);
				}
			}
			break;

		case 4: // Share track
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem nowPlaying = playlist.getItem(default_id);
					if (nowPlaying != null) {
						// formatNowPlaying returns an empty string when the item has neither title
						// nor uri, and the station name is used then.
						String nowPlayingTitle = formatNowPlaying(nowPlaying);
						if (nowPlayingTitle.length() == 0) {
							nowPlayingTitle = getString(R.string.listening_to, StationNames.getName(this, radioId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Download and play: a PendingIntent that starts AudioService on this row, with the
		// playlist id, the manager prefix, the title and a playlist-load PendingIntent, is handed
		// to the cache service together with the download request.
		case 11: // Download and play
			if (playlist != null) {
				final AudioItem currentItem = playlist.getItem(default_id);
				// Only downloadable items that are not live streams qualify; any other item leaves
				// the tap without effect.
				if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
					// A fresh code from RequestCodes.next is taken for each PendingIntent. The
					// system matches PendingIntents by request code, action and target and ignores
					// extras, so reusing a code with the same action could return an earlier
					// intent carrying the old extras.
					final int requestCode = RequestCodes.next();
					final Playlist currentPlaylist = playlist;
					final String albumTitle = currentItem.title;

					// Play: Load playlist into service and play this track
					final Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", default_id);
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
							Radio263620_PlaylistManager.getActionPrefix());
					if (albumTitle != null && !albumTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", albumTitle);
					}

					// Create a playlist load intent for AudioService to use
					Intent playlistLoadIntent = Radio263620_PlaylistManager.createLoadIntent(this,
							"Radio263620_playlist.json");
					PendingIntent playlistPendingIntent = PendingIntent.getService(this,
							RequestCodes.next(), playlistLoadIntent, 0);
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					} else {
						// With the cache service bound, the download is requested directly.
						// Otherwise the service is started with a DOWNLOAD intent carrying the
						// uri, the autoplay flag and the play PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(currentItem.uri, false, true,
									playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
	                        downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", currentItem.uri);
							downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventType();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio263620");
					}
				}
			}
			break;

		// Download without playing: a bound cache service queues the uri, and an unbound one is
		// started with AUTOPLAY set to false.
		case 12: // Download
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(default_id);
				if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
      					cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", currentItem.uri);
						cacheIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
						startService(cacheIntent);
					} else {
						audioCacheService.queueDownload(currentItem.uri);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; while it is unbound the tap does nothing.
		case 13: // Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem currentItem = playlist.getItem(default_id);
				if (currentItem != null) {
					audioCacheService.cancelDownload(currentItem.uri);
				}
			}
			break;

		case 19: // Delete download
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(default_id);
				if (currentItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
         					deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", currentItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.delete(currentItem.uri);
					}
				}
			}
			break;

		// Both group ids play the chosen row and log a play event.
		case 14:
		case 15:
			playTrack(default_id);
			getAnalyticsEventType();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio263620");
			break;

		// Pause and stop act only when the service plays this playlist and the row is its current
		// track; auto-play is turned off before the intent is sent.
		case 16: // Pause
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(default_id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent svcPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(svcPauseIntent);
			}
			break;

		case 17: // Stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(default_id)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent svcStopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(svcStopIntent);
			}
			break;

		// Reset sets the stored progress of the row's uri back to 0, and when the row is the
		// playing track it also stops playback. Nothing is reset for a row that is not current
		// while the cache service is unbound, and the list is redrawn only when something changed.
		case 18: // Reset
			if (audioService != null && playlist != null) {
				boolean needRefresh = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(default_id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(default_id), 0);
					}
					needRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(default_id), 0);
					needRefresh = true;
				}
				if (needRefresh) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the views, restores the saved state, then either asks the playlist manager for the
	 * playlist or builds it from resource arrays. When the manager is already loading, the
	 * playlist arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio263620_activity_title);
		
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving the root the stub's
			// id.
			musicStub.setInflatedId(View.NO_ID);
			View subView = musicStub.inflate();
			if (subView == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		// Fields that are already set are kept; otherwise the buttons are looked up after the stub
		// has added them to the view tree.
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
		seekBar = seekBarView;
		if (seekBarView != null) {
			seekBarView.setOnSeekBarChangeListener(seekListener);
		}

		// The list gets its layout manager here but no adapter; updateAdapter attaches one once a
		// playlist exists.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		if (radioId == -1) {
			radioId = StationNames.getDefaultIndex(this);
		}

		// Set when a track info lookup was in progress
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a lookup was under way. It counts as getting track info,
			// which sets the load age to 0 below.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title through setTrackTitle also sets statusText again.
			if (statusText != null) {
				setTrackTitle(statusText);				
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");			
		}

		Intent i = getIntent();
		// The auto-play track is read only on a fresh start, so a recreated activity does not play
		// it a second time.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, while a
		// fixed one is built at once from the four track arrays and shown.
		if (!Radio263620_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio263620_track_types,
				R.array.Radio263620_track_files);
			// The load max age is one day (24 × 3,600,000 ms = 86,400,000 ms) on a normal start,
			// and 0 when the track info dialog was showing or being fetched.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load playlist
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 3600000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio263620/radio_playlist_61";
				builder = builder.addTracks(this, R.array.Radio263620_track_files,
						R.array.Radio263620_track_titles, R.array.Radio263620_track_descriptions, R.array.Radio263620_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		}
		else {
			// While the manager is busy, the expandable flag is worked out only on a fresh start,
			// because after recreation it came from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio263620_track_types, R.array.Radio263620_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio263620_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
	
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdSd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdSd);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
			lastRotation = display.getRotation();
		}
		
		applyThemeColor(-1);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while the
	 * info is fetched. Closing the info dialog with OK or cancelling it clears showingTrackInfo,
	 * so it is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: // Track info
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			Dialog dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
                           showingTrackInfo = false;
                      }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                      }
                }).create();
			dialog = dlg;
			break;

		case 3: // Getting Track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops a running lookup and removes the dialog, so the
			// next showDialog(3) builds it again and onPrepareDialog starts a new lookup.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							// Cancel the pending task
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and refreshMenuItem stays null without it.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem((int) R.id.share);
		}

		boolean result = false;
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh that was started before the menu existed is shown now that the item is
			// known.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem((int) R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, true);
		
		return result;
	}

	/**
	 * Cancels a running track info lookup and drops the pending item and the service reference
	 * before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items set the returned flag. The rest, including both shuffle items and the repeat
	 * items while no playlist exists, also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean default_id = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			default_id = true;
			break;

		case R.id.refresh:
			saveScrollPosition();
			refreshPlaylist();
			getAnalyticsEventType();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio263620");
			default_id = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent svcIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(svcIntent);
			}
			default_id = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				default_id = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				default_id = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				default_id = true;
			}
			break;

		// Share text comes from the service when it has a current track. It is listening_to around
		// the now playing text unless that text is empty or the no_track text, followed by the
		// item uri when shareable. Otherwise the playlist's current item is formatted, and if all
		// of that is empty the station name is used.
		case R.id.share:
			{
				String nowPlayingTitle = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingTitle = getString(R.string.listening_to, title);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.hasShareableUri()) {
						if (nowPlayingTitle.length() > 0) {
							nowPlayingTitle += " ";
						}
						nowPlayingTitle += nowPlaying.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						nowPlayingTitle = formatNowPlaying(playlist.getCurrentItem());
					}
				}
				if (nowPlayingTitle.length() == 0) {
					nowPlayingTitle = getString(R.string.listening_to, StationNames.getName(this, radioId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
				startActivity(shareIntent);
				default_id = true;
			}
			break;
		}

		if (!default_id) {
			default_id = super.onOptionsItemSelected(item);
		}
		
		return default_id;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio263620_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdSd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdSd);
	}

	/**
	 * Fills a dialog each time it is shown. For id 2 it copies the stored track info into the
	 * view, hiding the heading, line and text of each empty section. For id 3 it picks and starts
	 * the lookup task for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:	// Track info
			// The view exists only after onCreateDialog, and nothing is filled unless
			// showingTrackInfo is set.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scroller = scrollView;
								// Posted so the saved offset is applied on a later pass, after the
								// new description text has been set.
								scrollView.post(new Runnable() { 
									@Override 
									public void run() { 
										scroller.scrollTo(0, trackInfoScrollY);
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case 3:
			if (pendingTrackInfoItem != null) {
				final AudioItem currentItem = pendingTrackInfoItem;
				// Live streams ask the stream server for status unless this uri equals
				// lastBadHtml. In that case empty stream info is shown right away.
				if (currentItem.type.isLiveStream()) {
					if (hasNewLastBadHtml(currentItem.uri)) {
						// Live, get status from server
						pendingTrackInfoItem = currentItem;
						Radio263620DownloadListener taskListener = new Radio263620DownloadListener(this, currentItem);
						StreamInfoTask streamTask = new StreamInfoTask(taskListener);
						trackInfoTask = streamTask;
						streamTask.execute(currentItem.uri);
					} else {
						// Live, but previous attempt failed
						showTrackInfo(currentItem, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = currentItem;
					TrackInfoCallback taskListener = new Radio263620TrackInfoCallback(this, currentItem);
					// Asset tracks are read from the app's assets under the playlist folder, or
					// under the default folder when no playlist exists. Example: folder "audio"
					// and uri "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the uri
					// unchanged.
					if (currentItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(taskListener);
						trackInfoTask = assetTask;
						try {
							String uri = currentItem.uri;
							String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio263620.this,
												getString(R.string.track_has_no_info, currentItem.title),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// All other tracks are looked up remotely by their uri.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(taskListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(currentItem.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on a later message.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Stores the list position on every pause so updateAdapter can scroll back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types that onSaveRequested passed when asking for
	 * storage permission. A grant resumes the stored position with the matching RingtoneManager
	 * type. The stored request is cleared afterwards whatever the outcome, including for codes
	 * handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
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

	/**
	 * On return to a stopped screen with an expandable playlist: an EXPANDED manager status starts
	 * a new expansion, and a SAVED status reloads the saved file with a one-day max age. Any other
	 * status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio263620_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Playlist is expanded
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Playlist is saved
				loadPlaylist(24 * 3600000L);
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

	/**
	 * Besides the track info text and flags, it stores the dialog's current scroll offset, but
	 * only while the dialog is showing. Otherwise the restored offset falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type and binds the playback and cache services unless they are already
	 * bound or binding. It registers the three local receivers once each, then refreshes the
	 * control bar; the connection callbacks refresh it again once binding completes.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (!serviceBound && !serviceBinding) {
			// Set before bindService so that a repeated onStart, or an onStop, sees the pending
			// bind.
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns false when the service cannot be bound; the flag then stays
			// false and the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: it saves the playlist, cancels the cache sync, unbinds both services,
	 * unregisters the receivers and stops the time updates and blinking. The cached title and seek
	 * bar views are dropped so they are looked up again after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Only an expandable playlist is saved, and not while the manager reports that it is
		// already saving.
		if (playlistExpandable && !Radio263620_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// Cancel the pending task
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// Unbinds when connected or pending; onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Removes a queued progress tick that updatePlaybackUi posted on the time view.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinkTask != null) {
			blinkTask.stop();
		}
		// The blink may have hidden the time; it is made visible again.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged. The text color is applied either
	 * way, and -1 there means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service plays this screen's playlist, so events
	 * for another playlist leave this one untouched. STATE_CHANGED must name a PlaybackState
	 * constant, since valueOf throws otherwise, and after every state change the list is redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			boolean isPlaying = isPlayingCurrentPlaylist();
			if (!isPlaying) {
				return;
			}

			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// Preparing: the new track's now playing text is shown along with the pause
					// button, blinking stops and the seek bar and time return to zero.
					case Preparing:
						// Update "now playing" title text
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused swaps in the play button and makes the current time blink until
					// playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Stream is temporarily stopped, clear the track title until buffering begins again
							setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Null or empty text shows the no_track text instead.
				String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Stream is temporarily stopped, clear the track title until buffering begins again
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title, while a missing message leaves the
				// title as it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED take the manager's current
	 * playlist and give it the stored repeat mode and the resolved shuffle mode, then merge it
	 * with the service and show it. LOADED also saves it back. NOT_LOADED falls back to expanding
	 * from the resource arrays, and an ERROR_EXPANDING status ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service counts as playing this
				// screen's list when it has no playlist or has the same one.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored name must be a RepeatMode constant, and OFF is used when none is
				// stored.
				RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist builtPlaylist = Radio263620_PlaylistManager.getCurrentPlaylist();
				if (builtPlaylist != null) {
					playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
				} else {
					// Something is wrong
					return;
				}
				mergePlaylist(playlist);
				updateAdapter();
				savePlaylist();

				if (wasPlaying) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}

				updatePlaybackUi();
				if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			} else if ("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist builtPlaylist = Radio263620_PlaylistManager.getCurrentPlaylist();
				if (builtPlaylist != null) {
					playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					updateAdapter();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (result != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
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

	/**
	 * Negative positions are ignored; any other position is played and a play event is logged.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventType();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio263620");
	}

	/**
	 * Lowercases the type and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventType() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Scrolls to the list index stored by saveScrollPosition, or to the top when none is stored.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null) {
			int scrollToXIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollToXIndex);
			}
		}
	}

	/**
	 * Tints the play, pause and stop icons and the title and time text. An argument of -1 means
	 * the color comes from the toolbar theme's text color, and if that theme attribute is missing
	 * the previous color stays.
	 */
	private void applyThemeColor(int accentColor) {
		if (accentColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				toolbarColor = accentColor;
			}
		} else {
			toolbarColor = accentColor;
		}

		toolbarAccentColor = toolbarColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(toolbarColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty. Example: title "Song", album "Best", year "1999" and no artist give "Song
	 * (Best, 1999)". A shareable item appends a space and its uri. An untitled item uses its uri
	 * alone. The result goes through listening_to unless the inner text is empty.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlayingTitle = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;

				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				nowPlayingTitle = itemTitle;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingTitle += " (";
					if (hasArtist) {
						nowPlayingTitle += itemArtist;
						if (hasAlbum) {
							nowPlayingTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							nowPlayingTitle += ", " + itemYear;
						}
					} else if (hasAlbum) {
						nowPlayingTitle += itemAlbum;
						if (hasYear) {
							nowPlayingTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						nowPlayingTitle += itemYear;
					}
					nowPlayingTitle += ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlayingTitle.length() > 0) {
						nowPlayingTitle += " ";
					}
					nowPlayingTitle += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingTitle = item.uri;
				}
			}
		}

		return nowPlayingTitle.length() > 0 ? getString(R.string.listening_to, nowPlayingTitle) : "";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameID;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameID = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameID = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(nameID);
	}

	/**
	 * Decides whether the ringtone option is offered and allowed; devices whose phone type is
	 * PHONE_TYPE_NONE get false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			// Haven't a clue if ringtones are really supported or not, go ahead and allow it
			return true;
		}
		return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
	 * returns true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * startSetRingtone refuses to start when this is false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Creates the context menu for an item in the playlist.
	 * <p>
	 * Sets the menu header title and adds the track info, ringtone,
	 * notification sound, alarm sound and share entries, if enabled.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		// Only valid positions get a menu. The row position becomes each entry's id and the action
		// becomes its group, which onContextItemSelected reads back. The ringtone entry also needs
		// telephony.
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Collapses the refresh item's action view and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view.
	 */
	private void startRefreshAnimation() {
		boolean start = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		} else {
			// No menu item yet, start once the menu is created
			start = true;
		}
		startProgressWhenReady = start;
	}

	/**
	 * Brings the control bar in line with the service, but only when the service plays this
	 * playlist. The title is set only while the cached title view is null, which playTrack and
	 * onStop arrange, so it is not rewritten on every call. While playing, any queued progress
	 * tick is removed and one is posted a second later.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			return;
		}

		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				String text = audioService.getNowPlayingText();
				setTrackTitle(text);
			}

			final int position = audioService.getPosition();
			// -1 means no known position and is shown as 0:00.
			if (position != -1) {
				setCurrentTime(TimeFormatter.format(position));
			} else {
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setCurrentTime("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while this screen's playlist is playing; otherwise the play
		// button shows.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Attaches an adapter for the playlist, or hands the existing adapter the new one, and
	 * restores the scroll position. It may then start playback. A requested auto-play track plays
	 * when the service is stopped, or paused on another playlist, and is forgotten either way. A
	 * pending refresh plays track 0 under the same test. Without the service or a playlist, both
	 * requests stay for the playback connection.
	 */
	private void updateAdapter() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			// The adapter gets this activity as click and context menu listener, plus this
			// screen's row layout.
			recycler.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.ItemClickListener) this, (PlaylistAdapter.ContextMenuListener) this, playlist, R.layout.audio_list_row_radio263620));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * Track to play once the service and playlist are ready, taken from the AutoPlayTrack extra;
	 * -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Moves the playlist to the index, then hands the playlist to the bound service and starts it
	 * on that track, provided the adapter has an item there. Clearing trackTitleView makes the
	 * next updatePlaybackUi write the new title. If the service is not marked bound, the play
	 * intent is also used to bind again; otherwise the controls are refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter playAdapter = recycler.getAdapter();
		AudioItem currentItem = playAdapter != null ?
			(AudioItem) ((PlaylistAdapter) playAdapter).getItem(index) : null;
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent svcPlayIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				svcPlayIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
				startService(svcPlayIntent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(svcPlayIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Stores the request, then sets the sound at once when storage write permission is held.
	 * Otherwise it asks for that permission with the ringtone type as request code, behind a
	 * rationale dialog when the system suggests one, and onRequestPermissionsResult resumes the
	 * stored position. Declining or cancelling the dialog clears the request.
	 */
	private void onSaveRequested(int ringtoneType, int position) {
		pendingType = ringtoneType;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.
					WRITE_EXTERNAL_STORAGE)) {
					showPermissionDialog(getString(R.string.file_save_permission_request),
        					new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int buttonId) {
									switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
				        				ActivityCompat.requestPermissions(Radio263620.this,
				        						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				        						pendingType);
										break;

									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
									}
								}	
							}, 
        					new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingType = -1;
									pendingPosition = -1;
								}
							});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // type sets nothing, and the request is cleared in every case.
            switch (ringtoneType) {
                case 1:
                	startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                	break;
                    
                case 2:
                	startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                	break;
                    
                case 3:
                	startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                	break;
             }
            pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Stores the request and shows why it is needed. OK opens the system screen where this app can
	 * be allowed to change system settings, and its result comes back to onActivityResult with
	 * code 50. Cancel or back clears the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingType = ringtoneType;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							settingsIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
							startActivityForResult(settingsIntent, 50);
							break;

						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * One click listener serves both buttons and tells them apart by button id; the cancel
	 * listener covers back presses and taps outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks, in order, external storage, the playlist, a valid item, a non-live item and, for
	 * ringtones only, telephony support; each failure shows its own toast. When all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast
			.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();

			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (!item.type.isLiveStream()) {
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	
						startService(intent);
					} else {
						Toast
							.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast
					.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				}
			} else {
				// Should not happen
				Toast
					.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Handler on the looper of the thread creating the activity, used to post dialog and toast
	 * work from the track info paths; it exists before onCreate runs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Hands the new playlist to the playback service while keeping the playing track selected. If
	 * the service's playlist does not match the activity's playlist, which the shown callers have
	 * already replaced with the new one, it must be the same playlist as the new one; otherwise
	 * the method returns without handing anything over. The new playlist also takes the service's
	 * playback state.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches((Object) playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the playing track over to the new playlist
					int index = current.getCurrentIndex();
					// Example: index 4 in the service list no longer holds the playing item, and
					// indexOf finds it at 2 in the new list, or the uri search does, so 2 becomes
					// current. A result of -1 fails isValidIndex, so the new list's index stays as
					// it was.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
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

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state and
	 * current index into the activity's private preferences; commit writes them synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int scrollYIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollYIndex == RecyclerView.NO_POSITION) {
				scrollYIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", scrollYIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}			
		}
	}

	/** The track info helpers: the finished task is let go. */
	void clearTrackInfo() {
		trackInfoTask = null;
	}

	/**
	 * Resets the saved dialog scroll so the next track info opens at the top.
	 */
	void updateTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/** No item is waiting for track info any more. */
	void resetTrackInfoState() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Takes a stream status result and clears the lookup state at once. Then, on the handler, it
	 * removes the progress dialog and fills the dialog for a live stream. A non-empty song title
	 * goes under the item title after a blank line, and the Shoutcast section lists the online or
	 * offline status, then current and unique, peak and maximum listeners, then bitrate, one per
	 * line.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() { 
			    @Override 
			    public void run() { 
	    			removeDialog(3);

			    	// The test compares references, so only the very object returned by
			    	// StreamInfo.empty() counts as empty; a null result counts as empty too,
			    	// leaving only title and description.
			    	if (info != null && info != StreamInfo.empty()) {
			    		String sep = System.getProperty("line.separator");
			    		if (info.getSongTitle().length() > 0) {
			    			trackInfoTitle = item.title + sep + sep + info.getSongTitle();
			    		} else {
			    			trackInfoTitle = item.title;
			    		}

	    		     trackInfoShoutcast = "" +
      				getString(info.status != 0 ? R.string.metadata_status_online :
    	    				R.string.metadata_status_offline) +
	      			sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
		    		sep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
		    		sep + getString(R.string.metadata_max_listeners, info.maxListeners) +
	    		    sep + getString(R.string.metadata_bitrate, info.bitrate);
			    	} else {
			    		// No meta data, use what we've got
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

			    	hasNewLastBadHtml(item.uri);
			    } 
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
	 */
	private boolean hasNewLastBadHtml(final String currentHtml) {
		boolean result = 
			currentHtml != null && !currentHtml.equals(lastBadHtml);

		return result;
	}

	/**
	 * Text result for a file or remote track: non-empty text becomes the description under the
	 * item title, with the other sections blank. Null or empty text shows a track_has_no_info
	 * toast instead of the dialog.
	 */
	private void showTrackInfo(final AudioItem item, final String text) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (text != null && text.length() > 0) {
						trackInfoTitle = item.title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = text;
				    	trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					} else {
						String s = getString(R.string.track_has_no_info, item.title);
						Toast.makeText(Radio263620.this, s, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Reconciles the cache service's records for this playlist with the files on disk and with the
	 * player's state, working off the main thread and reading the activity's fields through radio,
	 * which must be set before execute. It returns true when any record changed, and onPostExecute
	 * then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		Radio263620 radio;

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean result = false;

			final Playlist currentPlaylist = radio.playlist;
			final AudioCacheService cacheService = radio.audioCacheService;
			if (currentPlaylist != null && cacheService != null) {
				// Queued downloads are sent again only while the network is connected.
				boolean networkQueueOk = NetworkState.isConnected();

				final AudioService player = radio.audioService;
				if (player != null) {
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
					// When the player is on another playlist, AudioItem.empty() is compared
					// instead of its current item, and isCurrentPlaylist is tested alongside
					// isCurrentItem below.
					AudioItem currentPlayingItem =
							isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();

					int playlistSize = currentPlaylist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						boolean isCurrentItem = item.matches(currentPlayingItem);

						if (cacheService.contains(uri)) {
							// Sync items that have been loaded into the queue
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							// Coherence check for stored state flag
							if (cacheItem.cached) {
								String filePath = cacheItem.fileName;

								// An entry counts as cached only when the path is non-empty and
								// the file exists under cachePath. A stored entry that fails this
								// loses its stored flag.
								boolean fileCached = cacheService != null && filePath != null
									&& filePath.length() > 0
									&& new File(cacheService.getCachePath(filePath)).exists();
								if (!fileCached) {
									// Stored file is missing:  sync the state
									cacheService.setCached(uri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								String filePath = cacheItem.fileName;

								boolean fileCached = cacheService != null && filePath != null
									&& filePath.length() > 0
									&& new File(cacheService.getCachePath(filePath)).exists();
								if (fileCached) {
									cacheService.setCached(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (networkQueueOk && state == CacheItem.CacheState.QUEUED) {
								// Enqueue queued items that can be cached
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.queueDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) {
								// Clear playing state for non-current items (including items in other
								// playlists)
								if (!isCurrentPlaylist || !isCurrentItem) {
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// Update currently playing item
						if (isCurrentPlaylist && isCurrentItem) {
							CacheItem.CacheState state;
							// Playing maps to STREAMING or PLAYING depending on whether the player
							// streams, and paused maps to PAUSED. Any other player state skips the
							// row and leaves its record as it is.
							if (player.isPlaying()) {
								if (player.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (player.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							cacheService.setState(uri, state);
							result = true;
						}
					}
				} else {
					// Without a bound player only the file checks run, and queued and playing
					// states are left alone.
					int playlistSize = currentPlaylist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;

						if (cacheService.contains(uri)) {
							// Sync items that have been loaded into the queue
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							// Coherence check for stored state flag
							if (cacheItem.cached) {
								String filePath = cacheItem.fileName;

								boolean fileCached = cacheService != null && filePath != null
									&& filePath.length() > 0
									&& new File(cacheService.getCachePath(filePath)).exists();
								if (!fileCached) {
									// Stored file is missing:  sync the state
									cacheService.setCached(uri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								String filePath = cacheItem.fileName;

								boolean fileCached = cacheService != null && filePath != null
									&& filePath.length() > 0
									&& new File(cacheService.getCachePath(filePath)).exists();
								if (fileCached) {
									cacheService.setCached(uri, true);
								} else {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result) {
				if (radio.recycler != null) {
					RecyclerView.Adapter adapter = radio.recycler.getAdapter();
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
	/**
	 * Visibility for the next blink tick, flipped on every tick.
	 */
	private boolean blinkState = false;
	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		@Override
		AudioService getAudioService() {
			return isPlayingCurrentPlaylist() ? audioService : null;
		}
	};
	/**
	 * Runs once a second while the service plays. It sets the seek bar and time from the service
	 * position, where -1 shows 0:00, and posts itself again on the seek bar, or on the time view
	 * when the seek bar is gone. The chain ends on the first tick that finds the service not
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Each tick shows or hides the time view in turn; it is started when playback pauses and
	 * stopped on play, prepare, stop and onStop.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheHandle = null;
		}

		// The binder holds a reference to the service. The cache is switched to audio_cache.dat
		// and Radio263620_cache.dat is merged into it before a new sync task runs over this
		// playlist.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio263620_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio263620.this;
            cacheSyncTask.execute();
		}
	};
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

		// Stores the service and refreshes the controls, resuming the blink when this playlist is
		// paused. A service without a playlist, or with an empty one, gets this screen's playlist,
		// while a service already holding the same playlist lends its instance to this screen and
		// the adapter. Finally a requested auto-play track plays, or track 0 when a refresh is
		// pending.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(p)) {
					playlist = p;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}
	};

	/**
	 * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
	 * own preferences that hold the scroll position.
	 */
	private SharedPreferences getAudioPreferences() {
		final String PREFERENCES_KEY = "com.mivorio.dev513556.app519050.AudioActivity";

		return getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins and must be a ShuffleMode name. Without one, the shown
	 * playlist's mode is used, then the service's, then SEQUENTIAL.
	 */
	private ShuffleMode resolveShuffleMode() {
		ShuffleMode shuffleMode = null;
		String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null) {
			shuffleMode = ShuffleMode.valueOf(saved);
		}

		if (shuffleMode == null) {
			// Shuffle mode not set, use existing shuffle mode or default to Sequential
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode =  audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Writes the mode into the shown playlist, the service's playlist and the preferences, so
	 * rebuilt playlists pick it up through resolveShuffleMode. A non-empty message is shown as a
	 * toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		// Save in playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// Save in service
		Playlist sp = audioService != null ? audioService.getPlaylist() : null;
		if (sp != null) {
			sp.shuffleMode = shuffleMode;
		}

		// Save in shared preferences
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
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

	/**
	 * Works like setShuffleMode, except that the service is told through setRepeatMode; the stored
	 * REPEAT_MODE is what the playlist receivers apply again.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the max age in
	 * milliseconds; PlaylistManagerReceiver handles the LOADED or NOT_LOADED answer.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.action.LOAD", null,
				this, Radio263620_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263620_playlist.json");
		loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Gives the manager a playlist built without added tracks that carries the name, source, modes
	 * and owner. It then asks the manager to expand that playlist from the four track resource
	 * arrays and save it to the playlist file afterwards. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void refreshPlaylist() {
		Intent refreshIntent = new Intent("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio263620_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio263620/radio_playlist_61";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio263620_PlaylistManager.setCurrentPlaylist(builder.build());
		refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263620_track_files);
		refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263620_track_titles);
		refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263620_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263620_track_types);
		refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263620_playlist.json");
		refreshIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		startRefreshAnimation();
	}

	/**
	 * The playlist is passed through the manager's setCurrentPlaylist before the save intent is
	 * sent, and that intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Radio263620.PlaylistManager.action.SAVE", null,
				this, Radio263620_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio263620_playlist.json");
		Radio263620_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

}
