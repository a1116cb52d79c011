/*
 * Shows one radio playlist as a list with a control bar, and drives playback by sending action
 * intents to a bound AudioService. Downloads and cache state go through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or, when those arrays need expanding,
 * loaded or expanded by the PlaylistManager service. That service's results and the player's state
 * changes come back as local broadcasts to the inner receivers. Both services are bound and the
 * receivers registered in onStart, and all are released in onStop. Each service connection or
 * playlist broadcast reconciles this screen's Playlist with the one the player holds.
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
 * The activity is its own click listener for the control-bar buttons and for PlaylistAdapter's row
 * clicks and context menus. The adapter built in refreshPlaylistView calls back into onItemClick
 * and onCreateContextMenu.
 */
public class Shoutcastradio_1606042702_8b4025bc76 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Permission request code used when setting a ringtone.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;

	/**
	 * Permission request code used when setting a notification sound.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;

	/**
	 * Permission request code used when setting an alarm sound.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to
	 * continue a sound action the user was asked to allow.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Ids of the two managed dialogs. Both are built in onCreateDialog and filled or started in
	 * onPrepareDialog. They share values with the permission request codes but travel through
	 * showDialog, not permission results, so they never meet.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Name of the file the PlaylistManager loads from and saves to. Every load, save and expand
	 * intent, and the reload PendingIntent built for download-then-play, passes this same name.
	 */
	private static final String PLAYLIST_FILENAME = "Shoutcastradio_1606042702_8b4025bc76_playlist.json";
	private static final String EVENT_LABEL = "Shoutcastradio_1606042702_8b4025bc76";

	private static boolean shouldAutoPlay = true;
	/**
	 * Static, so it is shared by every instance of this screen. isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultIndex. Share text uses it to
	 * name the station whenever no track label can be built.
	 */
	int themeIndex = -1;
	/**
	 * Sound type that is waiting for the user's permission.
	 */
	private int pendingSoundType = -1;
	/**
	 * Index of the track chosen in the context menu while permissions are being checked.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It is null until binding completes,
	 * which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * The list shown here. Loaded or expanded lists replace it. When the service already holds the
	 * same list, it is replaced by the service's own instance, so both then share current index
	 * and state.
	 */
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Kept between calls so showToast can reuse one Toast, and a new message replaces the text of
	 * the one on screen instead of queuing another.
	 */
	private Toast toast = null;

	/**
	 * Toolbar swatch colour from onToolbarSwatchReady. The icon and accent colours below start
	 * from a fixed value and are overwritten by applyToolbarColors.
	 */
	private int toolbarColor;
	private int toolbarIconColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * True only between onServiceConnected and unbinding. bindRequested marks that bindService was
	 * called, so onStart does not bind twice and onStop still unbinds if the connection never
	 * arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Connection to the player service. On connect it syncs the control bar, restarts blinking for
	 * a paused track, reconciles playlists, then runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder and its reference dereferenced. The result may
			// be null, which is why the checks below test audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

			// A paused track of this playlist makes the elapsed-time text blink, the same as a
			// Paused state broadcast does.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service holds a non-empty list that is the same playlist, this screen adopts
			// the service's instance and hands it to the adapter. If the service holds nothing or
			// an empty list, it is given this screen's list. A different non-empty list in the
			// service is left alone.
			if (playlist != null && audioService != null) {
				Playlist currentPlayerList = audioService.getPlaylist();
				if (currentPlayerList != null && currentPlayerList.size() != 0) {
					if (playlist.isSamePlaylist(currentPlayerList)) {
						playlist = currentPlayerList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlayerList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// The launch intent's track wins over pendingRefresh. Both flags are cleared once
				// either runs, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
					return;
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Local broadcast manager, set in onCreate. All three receivers register with it, so only
	 * broadcasts from inside this app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Taken from bindService's return value in onStart. It is cleared when the service disconnects
	 * or in onStop, so a failed bind is retried on the next start.
	 */
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder pattern as the player connection. cacheService stays set until onStop.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache is switched to the shared cache file first, and only then is this screen's
			// own cache file merged into it.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Shoutcastradio_1606042702_8b4025bc76_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The listener is dropped when the cache service goes away.
			cacheLoadListener = null;
		}
	};
	private AudioCacheService cacheService;
	private TrackInfoHolder cacheLoadListener;

	/**
	 * Feature switches read by both onCreateContextMenu and onContextItemSelected. With these
	 * values, the context menu offers only track info and share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. It is started while
	 * paused and stopped on Preparing, Playing, Stopped and onStop. In those places the view is
	 * set visible again, so it is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Visibility the next blink tick applies, toggled after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread. Task callbacks
	 * use it to remove and show dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
	    @Override
	    AudioService getAudioService() {
	        // The seek listener gets the service only while that service plays this screen's
	        // playlist, and null otherwise.
	        return isPlayingThisPlaylist() ? audioService : null;
	    }
	};
	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself after 1000 ms only while the
	 * service is playing. The chain therefore ends by itself after a pause or stop. A position of
	 * -1 means none: the bar gets -1 and the text shows 0:00.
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar, only the time text is updated, and the repost goes
					// through timeCurrentView instead.
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch extra "AutoPlayTrack", or -1 for none. It is read only on a
	 * fresh launch and consumed once by onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once both the list and the service are ready. onCreate resets
	 * it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistList;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;

	/**
	 * Whether the track arrays need the PlaylistManager to expand them. It is saved across
	 * recreation, and onRestart and onStop act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh progress is requested before the options menu exists.
	 * onCreateOptionsMenu applies it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * True while the track-info dialog is showing. The track-info fields below hold its text and
	 * scroll offset so onSaveInstanceState can rebuild it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is pending and is
	 * saved as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isNewHtml. When they are equal, the info dialog skips
	 * the network fetch and shows the item's own details.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text given to setTrackTitle. It is saved and restored so the control bar keeps its
	 * title across recreation.
	 */
	private String statusText;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Builds the share/now-playing line. A titled track gives "title (artist, album, year)",
	 * leaving out empty parts, plus the uri when it is shareable. An untitled track gives its bare
	 * uri. For example, title "Song", artist "A" and year "1999" with no album give "Song (A,
	 * 1999)", wrapped in the listening_to string.
	 */
	private String getNowPlayingLabel(AudioItem track) {
		String trackTitle = "";
		if (track != null) {
			String title = track.title;
			// With no title, the uri alone is used, and the shareable-uri step below is skipped,
			// so the uri is never repeated.
			if (title == null || title.length() <= 0) {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = track.uri;
				}
			} else {
				String trackArtist = track.artist;
				String trackAlbum = track.album;
				String trackYear = track.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// Parentheses are added only when at least one detail exists, so a bare title
				// stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + trackArtist;
						if (hasAlbum) {
							title = title + ", " + trackAlbum;
						}
						if (hasYear) {
							title = title + ", " + trackYear;
						}
					} else if (hasAlbum) {
						title = title + trackAlbum;

						if (hasYear) {
							title = title + ", " + trackYear;
						}
					} else if (hasYear) {
						title = title + trackYear;
					}
					title = title + ")";
				}
				// A space separates the shareable uri from the text before it.
				if (track.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
				trackTitle = title;
			}
		}
		// An empty label stays empty, which lets callers fall back to the station name.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Stores the pending type and index before anything else, because a permission result carries
	 * only its request code. The sound type (1 to 3) is itself used as the request code, and
	 * onRequestPermissionsResult switches on it. If storage access is already granted, the sound
	 * is set at once and the pending values are cleared.
	 */
	private void setSoundWithPermission(final int soundType, final int position) {
		pendingSoundType = soundType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform says to explain first, a confirm dialog asks. OK requests the
			// permission with the stored type, while Cancel, any other button, or dismissing it
			// clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Shoutcastradio_1606042702_8b4025bc76.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Maps the request code onto the RingtoneManager type. Any other value sets nothing
			// but still clears the pending state.
			switch (soundType) {
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
					setRingtoneFromMenu(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneFromMenu(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setRingtoneFromMenu(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Context-menu items carry the track index as their item id and the action as their group id,
	 * as added in onCreateContextMenu. Group 6 asks for track info, and every other group runs
	 * through the switch. An item id of -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				boolean trackPlayEvent = false;
				switch (groupId) {
					// set as ringtone
					case 1:
						// The write-settings check comes first. Only when it passes does
						// setSoundWithPermission check storage access. Otherwise the user is sent
						// to the settings screen, and onActivityResult resumes from the stored
						// values.
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
							} else {
								setWriteSettingsThenSound(MY_PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
							}
						}
						break;

					// set as notification sound
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
							} else {
								setWriteSettingsThenSound(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
							}
						}
						break;

					// set as alarm sound
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
							} else {
								setWriteSettingsThenSound(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
							}
						}
						break;

					// share
					case 4:
						// Builds the share label for the chosen row and falls back to the station
						// name when it is empty. Without a playlist or item, a toast is shown and
						// no share sheet opens.
						if (shareEnabled) {
							intent = null;
							if (playlist != null) {
								AudioItem selectedItem = playlist.getItem(trackIndex);
								if (selectedItem != null) {
									String text = getNowPlayingLabel(selectedItem);

									if (text.length() == 0) {
										text = getString(R.string.listening_to,
												StationNames.getName(this, themeIndex));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
											R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
										R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;

					// download the track, then play it
					case 11:
						// Only downloadable, non-live items qualify. A PendingIntent is built that
						// the cache service can fire when the download ends, to play this track
						// through AudioService. It carries the index, player type, playlist id,
						// manager prefix, title, and a nested PendingIntent that reloads the
						// playlist file. The bound cache service is used if present; otherwise
						// AudioCacheService is started with a DOWNLOAD action.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
								// Both PendingIntents take a fresh request code from
								// RequestCodes.next(). The system treats PendingIntents with
								// the same request code and an equal intent as one, ignoring
								// extras, so a shared code could hand an earlier track's extras to
								// a later download.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = selectedItem.title;
								Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
										Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
								}
								Intent loadIntent = Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.createLoadIntent(this,
										PLAYLIST_FILENAME);
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoplayIntent != null) {
									if (cacheService != null) {
										cacheService.download(selectedItem.uri, false, true, autoplayIntent);
									} else {
										Intent startIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
										startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
										startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(startIntent);
									}
									// Only a successfully built autoplay intent counts as a play
									// for analytics.
									trackPlayEvent = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					// queue the track for download
					case 12:
						// Same eligibility as download-then-play, but no PendingIntent is built
						// and the service-start path sends AUTOPLAY false.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null && selectedItem.isDownloadable()
									&& !selectedItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.queueDownload(selectedItem.uri);
								} else {
									intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;

					// cancel the download
					case 13:
						// Cancelling needs the bound cache service. There is no intent path for
						// it.
						if (playlist != null && cacheService != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								cacheService.cancelDownload(selectedItem.uri);
							}
						}
						break;

					// play now
					case 14:
					// Both ids start playback of the row directly.
					case 15:
						playTrackAt(trackIndex);
						trackPlayEvent = true;
						break;

					// pause
					case 16:
						// Pause and stop act only when the row is the service's current track of
						// this same playlist. The request then goes to the service as an action
						// intent.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					// stop
					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					// move the track to the front of the cache queue
					case 18:
						// Resets the row's cache progress to 0. If the row is the track now
						// playing from this list, playback is stopped first. Rows are redrawn only
						// when something changed, and without a bound cache service only the stop
						// happens.
						if (audioService != null && playlist != null) {
							boolean refresh = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(trackIndex), 0);
								}
								refresh = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
								refresh = true;
							}
							if (refresh) {
								RecyclerView.Adapter adapter = playlistList.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					// delete the downloaded file
					case 19:
						// Deletes through the bound cache service, or else starts
						// AudioCacheService with a DELETE action for the uri.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								if (cacheService != null) {
									cacheService.delete(selectedItem.uri);
								} else {
									intent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", selectedItem.uri);
									startService(intent);
								}
							}
						}
						break;

					// Unknown groups go to the base class and skip both the analytics and the
					// return of true below.
					default:
						return super.onContextItemSelected(item);
				}
				// Logs a play event only for the actions that start playback (14, 15, and 11 once
				// its intent is built).
				if (trackPlayEvent) {
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", EVENT_LABEL);
				}
			} else if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Handled groups report true even when their checks did nothing.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1606042702_8b4025bc76_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs after the user returns from the write-settings screen. If writing is now allowed and a
	 * sound action is pending, it moves on to the storage-permission step; otherwise the pending
	 * values are cleared. The result is always passed on to the base class as well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) { // permission granted
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control-bar buttons and the shuffle/repeat indicators. A null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		final int id = v.getId();
		if (id == R.id.play) {
			// This screen's playlist is handed to the service before the play intent, so play
			// starts this list even if the service held another. The index is the playlist's
			// current index, or 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", EVENT_LABEL);
			}

		} else if (id == R.id.pause) {
			// Pause and stop act on whatever the service is playing, with no playlist check,
			// unlike the context-menu versions.
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}

		} else if (id == R.id.prev) {
			// When the service plays this list, it moves the track. Otherwise only the local
			// current index moves and the rows are redrawn, without starting playback. With no
			// playlist, a toast is shown.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, starting from the saved or derived mode, and
			// toasts the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or repeat
			// mode counts as OFF, so the first tap then selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Builds the screen: it inflates and wires the control bar and list, restores saved state,
	 * then picks the playlist source. The source is the PlaylistManager when the arrays need
	 * expanding, or a list built at once from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1606042702_8b4025bc76_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			// Fills the control-bar stub with the radio controls layout. The stub is hidden if
			// inflating yields nothing.
			controls.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the ID from its layout.
			controls.setInflatedId(View.NO_ID);
			View inflatedView = controls.inflate();
			if (inflatedView == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already held, and gets this activity as its click
		// listener.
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
		playlistList = (RecyclerView) findViewById(R.id.recycler);
		playlistList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistList.setLayoutManager(layoutManager);

		// The station index is taken once, on first creation.
		if (themeIndex == -1) {
			themeIndex = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState stored, using the same keys. A restored status text is
		// put straight back into the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// The autoplay track is read only on a fresh launch, so recreation never replays it.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;
		// When the manager is idle, an expandable list is requested from the file (the result
		// arrives as a broadcast) and any other list is built here and shown at once. While the
		// manager is busy, its broadcast will deliver the list. Then only a fresh launch
		// recomputes the flags, and the refresh progress shows during expansion.
		if (!Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1606042702_8b4025bc76_track_types,
					R.array.Shoutcastradio_1606042702_8b4025bc76_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// When a track-info dialog is pending or showing, 0 is
				// passed instead.
				long maxAgeMillis = !gettingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylistFromFile(maxAgeMillis);
			} else {
				// Uses the same name, source, shuffle, repeat and owner values that expandPlaylist
				// gives the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Shoutcastradio_1606042702_8b4025bc76/radio_playlist_38";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Shoutcastradio_1606042702_8b4025bc76_track_files,
						R.array.Shoutcastradio_1606042702_8b4025bc76_track_titles,
						R.array.Shoutcastradio_1606042702_8b4025bc76_track_descriptions,
						R.array.Shoutcastradio_1606042702_8b4025bc76_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1606042702_8b4025bc76_track_types,
						R.array.Shoutcastradio_1606042702_8b4025bc76_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the icon colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog cancels the running fetch and
	 * removes the dialog, but only when a fetch exists. The info dialog clears showingTrackInfo on
	 * OK or cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				break;
			}
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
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
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
	 * refresh item is kept only when needRefreshAction is set, and a progress request that arrived
	 * before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reloads the content ad into its layout after the base class handles the delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels any info fetch and drops the service and pending item before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the list position and starts an expansion. The
	 * repeat items need a playlist. The shuffle items leave result false, so the base class also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			// saveListState runs before expanding so the scroll position survives the list being
			// replaced.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", EVENT_LABEL);
				result = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Prefers the service's now-playing text, leaving out the no_track placeholder, and
			// appends the playing item's uri when it is shareable. Otherwise it labels the
			// playlist's current item, and finally falls back to the station name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					text = getNowPlayingLabel(selectedItem);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							StationNames.getName(this, themeIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
		}

		// Items not handled here fall through to the base class.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback index on every pause. It also clears the flag set when
	 * the instance is retained.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when that field
	 * has text. The description scroll is restored after layout by posting to the scroll view. For
	 * the progress dialog, the right background fetch is started for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// scrollTo is posted so it runs after the view is laid out; the saved
						// offset comes from trackInfoScrollY.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The pending item is copied because fetch callbacks and posted runnables need a final
			// reference.
			final AudioItem pendingCopy = pendingTrackItem;
			if (pendingCopy != null) {
				// Live streams fetch stream info only when the uri differs from lastBadHtml.
				// Otherwise the dialog opens with no stream details.
				if (pendingCopy.type.isLiveStream()) {
					if (isNewHtml(pendingCopy.uri)) { // live stream, check for new html
						pendingTrackItem = pendingCopy;
						StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1606042702_8b4025bc76_DownloadListener(this, pendingCopy));
						trackInfoTask = task;
						task.execute(new String[]{pendingCopy.uri});
						return;
					}
					showTrackInfo(pendingCopy, StreamInfo.empty());
					return;
				}

				pendingTrackItem = pendingCopy;
				TrackInfoCallback listener = new Shoutcastradio_1606042702_8b4025bc76_TrackInfoCallback(this, pendingCopy);

				// Asset tracks are read from the APK's assets. Every other non-live item is
				// treated as remote and fetched by uri.
				if (pendingCopy.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String fileName = pendingCopy.uri;
						// The asset path is the playlist folder (or the default) joined to the
						// uri. For example, folder "audio" and uri "a.mp3" give "audio/a.mp3", and
						// an empty folder leaves the uri alone.
						String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						AssetFileDescriptor assetFd = getAssets().openFd(fileName);

						task.execute(new AssetFileDescriptor[]{assetFd});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							// When the asset cannot be opened, the info dialog still opens,
							// showing only the item's title and description.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = pendingCopy.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = pendingCopy.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// remote track
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{pendingCopy.uri});
				return;
			}

			// With no pending item, the progress dialog is removed by a posted runnable, after
			// this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type stored by setSoundWithPermission. A grant sets the sound
	 * for pendingTrackIndex, and a denial does nothing. The pending values are cleared for every
	 * request code, including ones passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, the ad is refreshed and the manager's status reread.
	 * EXPANDED triggers a fresh expansion, SAVED reloads the file with a one-day age limit, and
	 * other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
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
		// Marks that a configuration change is retaining this instance. onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The "LastBad7Html" key must match there exactly. The
	 * info dialog's scroll offset is captured only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the player type, binds both services, and registers the three local receivers,
	 * each only if not already held. It then syncs the control bar with whatever the service
	 * reports.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (!serviceBound && !bindRequested) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
					AudioService.class);
			// The bind intent carries the START action and player type 3.
			intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns false when binding fails. cacheBound then stays false and the
			// next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Player broadcasts handled by AudioServiceReceiver. TRACK_CHANGED is in the filter,
			// but the receiver does nothing for it.
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// PlaylistManager results for this screen: loaded, not loaded, saved, expanded and
			// error.
			IntentFilter filter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds both services, unregisters the receivers, stops progress
	 * updates and blinking, and drops cached views so the next start finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy keeps this save from competing with one the
		// manager is already doing.
		if (playlistExpandable && !Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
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

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			// Blinking may have left the time hidden, so it is made visible again.
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Clearing trackTitleView makes the next syncPlaybackUi rewrite the title, since that
		// method sets the title only when this field is null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 means none, so the control-bar background is left as it was. The icon and
	 * text colours are applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout radioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (radioControls != null) {
				radioControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleTextRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Each item is added with its action as the group id and the track index as the item id, which
	 * onContextItemSelected decodes. An invalid index yields an empty menu. The ringtone entry
	 * also requires a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem selectedItem = playlist.getItem(trackIndex);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isCellularPhone()) {
				menu.add(1, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A row tap plays that track and logs a play event. Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", EVENT_LABEL);
	}

	/**
	 * With -1, the icon colour is read from the toolbar theme's text colour, and the previous
	 * colour is kept if the theme attribute is missing. The accent falls back to the icon colour.
	 * The play, pause and stop icons are tinted and the title and time text recoloured.
	 */
	private void applyToolbarColors(int iconColor) {
		if (iconColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				toolbarIconColor = iconColor;
			}
		} else {
			toolbarIconColor = iconColor;
		}

		toolbarAccentColor = toolbarIconColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarIconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarIconColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarIconColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Gives the manager a named, empty playlist through its static setter, then sends EXPAND with
	 * the four resource-array ids, the file name and save-after-expanding. The finished list comes
	 * back as a PLAYLIST_EXPANDED broadcast. The refresh progress is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Shoutcastradio_1606042702_8b4025bc76/radio_playlist_38";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The static setter must run before startService, because the manager reads the playlist
		// when it handles the intent.
		Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.setCurrentPlaylist(builder.build());
		managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1606042702_8b4025bc76_track_files);
		managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1606042702_8b4025bc76_track_titles);
		managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1606042702_8b4025bc76_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1606042702_8b4025bc76_track_types);
		managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		managerIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAgeMillis; for example
	 * DAY_IN_MILLIS is 86,400,000. The answer arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.action.LOAD", null,
				this, Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current list, then restores the
	 * saved scroll. Pending autoplay or refresh plays only if the service is stopped, or paused on
	 * another list, so it never interrupts current playback. Both flags are cleared either way.
	 */
	private void refreshPlaylistView() {
		if (playlistList == null) {
			return;
		}
		if (playlistList.getAdapter() == null) {
			playlistList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1606042702_8b4025bc76));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist currentPlayerList = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(currentPlayerList);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingRefresh = false;

			} else if (pendingRefresh) {
				Playlist currentPlayerList = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(currentPlayerList);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Scrolls back to the row index saved under "listIndex", or to the top when none is saved.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int restoreIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(restoreIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * playback state and current index. commit writes them synchronously before the screen goes
	 * away.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Save the first visible item of the list along with the playlist's state
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);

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
	 * Preferences file for player settings. It holds PLAYLIST_MODE and REPEAT_MODE, which the
	 * setters write and the loaded-playlist handlers read.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins. Without one, the mode comes from this screen's playlist, then
	 * from the service, then defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null) {
			mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Records the text in statusText for save and restore, and finds the title view lazily because
	 * it may be cleared on stop.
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

	/**
	 * Finds the elapsed-time view lazily, the same way as the title view.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the local current index first, then looks the item up through the adapter. Playback
	 * starts only when both that item and the service exist. The service is given this list before
	 * the play intent, so the index refers to it.
	 */
	private void playTrackAt(int requestIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(requestIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistList.getAdapter();
		AudioItem nowPlaying = adapter != null ? (AudioItem) adapter.getItem(requestIndex) : null;
		if (nowPlaying != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", requestIndex);
			startService(intent);

			// Forces the next sync to refresh the title for the new track.
			trackTitleView = null;

			// If the service is not bound yet, binding with the play intent brings the connection,
			// whose callback then syncs the control bar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Expands the refresh action, or remembers to do so once the menu exists.
	 */
	private void showRefreshAction() {
		// onCreateOptionsMenu checks progressPending and expands the item once the menu exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the refresh action.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Acts only while the service plays this screen's list. It writes the title only when no title
	 * view is cached, sets the elapsed time, and restarts the once-a-second updater. Removing the
	 * callbacks before posting keeps a second update chain from starting.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				setCurrentTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}

			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		// The playlist is passed through the manager's static setter before startService, because
		// the manager takes it from there rather than from the intent.
		Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.action.SAVE", null,
				this, Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the current track when the
	 * service is already playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list does not match this screen's playlist field (callers have already
		// set that field to newPlaylist) and is not the same playlist, the method returns without
		// changing the service. For the same playlist, the service's current track is carried
		// over. A stale index is replaced by searching newPlaylist for the service's current item,
		// then for its uri. Example: the item found at 2 makes 2 the new current index.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int resumeIndex = serviceList.getCurrentIndex();
					if (resumeIndex == -1 ||
							!AudioItem.areSame(serviceList.getItem(resumeIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							resumeIndex = newPlaylist.indexOf(currentItem);
							if (resumeIndex == -1) {
								resumeIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							resumeIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(resumeIndex)) {
						newPlaylist.setCurrentIndex(resumeIndex);
					}
				}
				// The new list takes the service's playback state before the service is given it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when the service exists and holds the same playlist as this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns true unless the device reports that it has no phone radio.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephoneMgr == null || telephoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A path counts only if the cache service is bound, the path is non-empty and the resolved
	 * cache file exists.
	 */
	private boolean hasCachedFile(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Applies the mode to the service and to the local list, and saves it as REPEAT_MODE, which
	 * loaded and expanded lists read back. Menu items pass a null message, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list, then saves it as
	 * PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so this always returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Stores the pending action, then asks for write-settings access. OK opens the system screen
	 * for this package with request code 50, where onActivityResult continues. Cancel or
	 * dismissing clears the pending values.
	 */
	private void setWriteSettingsThenSound(final int soundType, final int position) {
		pendingSoundType = soundType;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Empty messages are ignored. The shared toast is created once and its text replaced on each
	 * call.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Hook the base class calls to set this screen's layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
	 * for ringtones a phone radio. Each failure shows its own toast. Otherwise SetRingtoneService
	 * is started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneFromMenu(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(Shoutcastradio_1606042702_8b4025bc76.this,
								SetRingtoneService.class);
						setIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Shoutcastradio_1606042702_8b4025bc76.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only ringtone, notification and alarm types have names; any other value throws. Every caller
	 * here passes one of those three.
	 */
	private String getSoundTypeName(final int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is running and
	 * belongs to this screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	void dismissTrackInfoLoading() {
		trackInfoTask = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void resetTrackInfoViews() {
		pendingTrackItem = null;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog change to the main thread.
	 * With real stream info, the song title follows the item title after a blank line. The stream
	 * text lists online/offline status (online when status is non-zero), current and unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem pendingCopy, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText;
					// StreamInfo.empty() is compared by identity and gets the plain title with
					// no stream details.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String systemSep = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = pendingCopy.title + systemSep + systemSep + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = pendingCopy.title;
						}
						shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + systemSep +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
										streamInfo.uniqueListeners) + systemSep +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + systemSep +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + systemSep +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = pendingCopy.title;
						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingCopy.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(pendingCopy.uri);
				}
			});
		}
	}

	/**
	 * Applies player broadcasts to the control bar, but only while the service plays this screen's
	 * playlist. Broadcasts about any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				// Preparing resets the bar to 0:00 and shows pause. Playing resyncs. Both stop
				// blinking.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar and clears the title, unless the title is already the
					// no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and starts the time blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}

				// Rows are redrawn after every state change so their indicators follow playback.
				RecyclerView.Adapter adapter = playlistList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}

			} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. Non-empty text is blanked while the
				// service is stopped, unless the title already shows the placeholder.
				String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);

			} else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
				// Error messages replace the title. TRACK_CHANGED is deliberately passed over by
				// this branch.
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
			if (!"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the PlaylistManager's results: it adopts a loaded or expanded list, expands when
	 * loading failed, and hides the refresh progress when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or holds
				// the same one this screen showed.
				boolean isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// Loaded lists come in with the saved repeat mode, else off, and the shuffle mode
				// from getPlaylistMode(), whatever was saved in the file.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager returns the list through its static getter, not in the intent.
				Playlist loadedPlaylist = Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The adopted list, with the current modes applied, is saved back to the file.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or outdated file falls back to a fresh expansion.
				expandPlaylist();

			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded list, except there is no save here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Shoutcastradio_1606042702_8b4025bc76_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();

			} else if (!"com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev513556.app519050.Shoutcastradio_1606042702_8b4025bc76.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses, only ERROR_EXPANDING is acted on, by hiding the refresh
				// progress.
				String statusCode = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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

	/**
	 * Background pass that reconciles each cache entry with the files on disk and with the
	 * player's current state. It returns whether any entry changed, so onPostExecute can redraw
	 * the rows. It reads the playlist and services through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Shoutcastradio_1606042702_8b4025bc76 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean needsNotify = false;

			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			} else {
				// Network state is read once per pass, and every item is judged against that
				// snapshot.
				boolean isWifiConnected = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// so no row counts as the one playing.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean currentItemSame = item.matches(currentItem);
						// A cached flag survives only on Wi-Fi with the file present. A DOWNLOADED
						// entry becomes cached under the same test, or is reset to NONE otherwise.
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!(isWifiConnected && activity.hasCachedFile(cacheItem.fileName))) {
									activity.cacheService.setCached(uri, false);
									needsNotify = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isWifiConnected && activity.hasCachedFile(cacheItem.fileName)) {
									activity.cacheService.setCached(uri, true);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								needsNotify = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are queued again while connected, if still downloadable
							// and not live. Rows marked playing or streaming that are no longer
							// current become STOPPED.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isSamePlaylist || !currentItemSame)) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								needsNotify = true;
							}
						}
						// The current row takes STREAMING, PLAYING or PAUSED from the service. If
						// it is none of these, its state is left as it is.
						if (isSamePlaylist && currentItemSame) {
							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying()) {
								cacheState = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								cacheState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setState(uri, cacheState);
							needsNotify = true;
						}
					}

				} else {
					// Without a player service, only the cached flags are reconciled. Playback
					// states are left untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (isWifiConnected && activity.hasCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setCached(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isWifiConnected && activity.hasCachedFile(cacheItem.fileName)) {
									activity.cacheService.setCached(uri, true);
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							needsNotify = true;
						}
					}
				}
			}

			return needsNotify;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean notify) {
			// A cancelled pass never redraws, even if it changed entries before stopping.
			if (!isCancelled() && notify && activity.playlistList != null) {
				RecyclerView.Adapter adapter = activity.playlistList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
