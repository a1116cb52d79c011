/*
 * Shows a radio playlist in a list and controls playback by binding to an audio playback service
 * and an audio cache service, sending them intents and listening for their local broadcasts. The
 * playlist is either built straight from string-array resources or loaded and expanded by the
 * playlist manager service. That service reports back through PlaylistManagerReceiver, which swaps
 * in the new playlist, hands it to the audio service and refreshes the adapter. Binding and
 * receiver registration happen in onStart and are undone in onStop, so the receivers and bindings
 * exist only between those two calls. Context menu entries set system sounds after permission
 * checks, share text, look up track info through a progress dialog and an info dialog, or drive
 * cache downloads. CacheSyncTask reconciles cache records with the files on disk and with the
 * playing track once the cache service connects.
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

public class Radio262675 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static final boolean MEDIA_LIBRARY_INSERT_ENABLED = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Actions for intents sent to Radio262675_PlaylistManager; each request gets its answer back
	 * as one of the PLAYLIST broadcast actions declared below.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev513556.app519050.Radio262675.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev513556.app519050.Radio262675.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev513556.app519050.Radio262675.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILENAME = "com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS";
	/**
	 * Passed as EXTRA_FILENAME with every load, save and expand request, so all three work on the
	 * same stored file.
	 */
	private static final String PLAYLIST_FILENAME = "Radio262675_playlist.json";

	/**
	 * Extra keys put on intents sent to the audio service and read back from the broadcasts it
	 * sends to AudioServiceReceiver.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev513556.app519050.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev513556.app519050.extra.PLAYER_TYPE";
	private static final String EXTRA_AUDIO_SERVICE_STATE = "com.mivorio.dev513556.app519050.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev513556.app519050.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE";

	/**
	 * The two broadcast actions SetRingtoneReceiver is registered for in onStart.
	 */
	private static final String ACTION_RINGTONE_SET = "com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev513556.app519050.SetRingtoneService.ERROR";

	/**
	 * Broadcast actions AudioServiceReceiver is registered for in onStart and unregistered from in
	 * onStop.
	 */
	private static final String ACTION_AUDIO_SERVICE_STATE_CHANGED = "com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED";
	private static final String ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_AUDIO_SERVICE_POSITION_CHANGED = "com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED";
	private static final String ACTION_AUDIO_SERVICE_TRACK_CHANGED = "com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED";
	private static final String ACTION_AUDIO_SERVICE_ERROR = "com.mivorio.dev513556.app519050.broadcast.ERROR";
	/**
	 * Broadcast actions PlaylistManagerReceiver is registered for; they answer the load, save and
	 * expand requests above.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev513556.app519050.Radio262675.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev513556.app519050.Radio262675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev513556.app519050.Radio262675.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev513556.app519050.Radio262675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev513556.app519050.Radio262675.PlaylistManager.broadcast.ERROR";

	/**
	 * Preference key holding the shuffle mode's enum name. setPlayOrder writes it and getPlayOrder
	 * reads it; the repeat mode is kept under the literal key "REPEAT_MODE" in the same
	 * preferences file.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Group ids for context menu entries. onCreateContextMenu puts the row position in the item
	 * id, and onContextItemSelected switches on the group id, so these values must stay distinct
	 * from the numeric groups it also handles.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_TRACK = 4;
	private static final int MENU_ITEM_GROUP_TRACK_INFO = 6;

	/**
	 * Request codes used by requestPermissions, by the switch in setRingtoneWithPermission and by
	 * onRequestPermissionsResult. REQUEST_WRITE_SETTINGS instead marks the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog id for the progress dialog; the track info dialog itself uses the literal id
	 * 2 in onCreateDialog, onPrepareDialog and showTrackInfo.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int toolbarSwatchColor;
	/**
	 * Last text written by setTitleText. It is saved under "StatusText", restored in onCreate, and
	 * compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Set when the audio binding connects and set to null only in onDestroy, so it can still hold
	 * the service after onStop has unbound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return value in onStart and to true again on connection; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They are saved in onSaveInstanceState and restored in
	 * onCreate, so a showing dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is pending. It is saved as
	 * "GettingTrackInfo", and onPrepareDialog's progress case starts the lookup from it.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isDifferentFromLastBad; a stream whose URI equals it skips the network
	 * lookup and shows the item's own info. Volatile makes a write from another thread visible to
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager service rather than being built inline; it
	 * gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshAdapter and the service connection play track 0 once both a playlist and a
	 * service exist, then clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; its OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoHolder cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and the share
	 * actions use it to pick the station name for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Permission request and row waiting on a permission dialog, the system settings screen or a
	 * runtime permission result; -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;
	/**
	 * Both colors are overwritten by applyToolbarTheme, which onCreate calls with -1.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and stays true until onStop, so onStart
	 * does not bind a second time while a connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareOptionEnabled = true;
	private boolean titleBlinkOn = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it from lookup
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to play after launch, read from the "AutoPlayTrack" extra on a fresh start only; it is
	 * reset to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands over the service through a reference whose get() may give null,
			// which is why the code below tests audioService again.
			ServiceBinder binder = (ServiceBinder) service;
			// get service
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is synced before the playlist is reconciled; if this playlist is already
			// loaded but paused, the time display starts blinking.
			syncPlaybackUi();
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			// If the service already holds the same non-empty playlist, the activity adopts the
			// service's object so indices and state match; if the service holds none or an empty
			// one, it receives the activity's. A different non-empty playlist in the service is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist playlist_ = audioService.getPlaylist();

				if (playlist_ != null && playlist_.size() != 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(playlist_);

					if (isSamePlaylist) {
						playlist = playlist_;
						// Every hand-off in this class sets the same player type and turns
						// autoplay off before playback is started by intent.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist_);
					}
				} else {
					// Give audio service the playlist

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit autoplay row takes precedence over the pending-first-track flag;
				// both are cleared so the launch plays only once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		@Override
		AudioService getAudioService() {
			// Returning null when the service holds another playlist means dragging the bar cannot
			// seek a track of that other playlist.
			return isPlaylistPlaying() ? audioService : null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's reference is read the same way as for the audio service.
			ServiceBinder binder = (ServiceBinder) service;
			// get service
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected before this activity's own cache file is merged
			// into it, and only then does the sync task read cache records.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio262675_cache.dat");
			// The task reads the activity's fields directly; onStop cancels it and drops the
			// reference.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio262675.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}

	};

	/**
	 * Each tick flips the current-time view between visible and invisible; stopBlinking stops the
	 * timer and forces it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Blink the current time

			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);

				titleBlinkOn = !titleBlinkOn;
			}
		}

	});

	/**
	 * Refreshes the seek bar and time text from the service and reposts itself every 1000 ms while
	 * the service reports playing, so the chain ends on its own when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				// Get the current position

				int currentPosition = audioService.getPosition();
				// A position of -1 means the service has none, which is shown as "0:00".
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);

					setTimeText(formatTime(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);

					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Update again in 1000ms

					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Without a seek bar only the time text is updated, and the next run is posted on
				// the time view instead.
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(formatTime(currentPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Update again in 1000ms

					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song" with album "Live" and artist "Band" gives
	 * "Song (Live, Band)", and a URL item also gets " " plus its URI. Without a title the URI
	 * alone is used, and a null item gives empty text. A non-empty result goes through the
	 * listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				text += item.title;
				// Present parts are joined with ", " in album, artist, year order; for example,
				// only artist "Band" and year "1999" give "Song (Band, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";

					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else if (hasYear) {
							text += year;
						}
					}
					text += ")";
				}
				// Only items that report a shareable URI get it appended, while the URI-only
				// branch below appends it regardless.
				if (item.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text += item.uri;
			}
		}
		// The caller tests for the empty result and uses the station name instead.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Either sets the sound at once when storage permission is already held, or asks for it and
	 * lets onRequestPermissionsResult finish the job with the saved row.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int itemIndex) {
		// Save info so we can retry after the permission request
		pendingPermissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// The ringtone flow needs WRITE_EXTERNAL_STORAGE on top of the write-settings check done
		// by the callers.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show informative dialog

				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Which button was clicked?
							switch (which) {
							// pendingPermissionRequestCode equals requestCode here, so the result
							// comes back with the same code the switch below uses.
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission immediately
								ActivityCompat.requestPermissions(Radio262675.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequestCode);
								break;

							// Cancel, or any other button, clears the pending state so a later
							// permission result has no row to act on.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}

					}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// Just ask for permission

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// The permission has already been granted

			switch (requestCode) {
				case REQUEST_PERMISSION_SET_RINGTONE:
					setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_PERMISSION_SET_NOTIFICATION:
					setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_PERMISSION_SET_ALARM:
					setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The manager service gets the playlist file name and the maximum age; its answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver expands the playlist in
	 * the second case.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisecs) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio262675_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Called from a lookup's completion listener, so dialog work is posted to the handler created
	 * with the activity. Clearing the task and item first stops onSaveInstanceState from saving a
	 * lookup that has already finished.
	 */
	// The steps of showing a file's tags that Radio262675TrackInfoCallback and Radio262675ShowTrackInfoTask call.
	static void clearTrackInfo(Radio262675 activity) {
		// Dropping the task means a later cancel of the progress dialog finds nothing to cancel.
		activity.trackInfoTask = null;
	}

	static void refreshTrackInfoView(Radio262675 activity) {
		// With no item, onSaveInstanceState no longer saves a pending lookup.
		activity.trackInfoItem = null;
	}

	static void updateTrackInfoDisplay(Radio262675 activity) {
		// Resets the saved scroll so the next info dialog opens at the top.
		activity.trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the managed progress dialog instead of only hiding it,
					// so it is not brought back when the activity is recreated.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog id 2 is the info dialog built in onCreateDialog; onPrepareDialog
					// fills it from the fields setTrackInfo has just written.
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * The mode is set on the activity's playlist and on the service's playlist, which may be the
	 * same object, and is then persisted; getPlayOrder reads the stored value first, so that value
	 * wins from then on.
	 */
	private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String statusText) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist serviceList = null;

		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
			serviceList.shuffleMode = shuffleMode;

		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the new mode is on disk before a playlist
				// broadcast can read it back.
				ed.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	/**
	 * The repeat mode goes to the service through its setter and to the local playlist directly;
	 * PlaylistManagerReceiver reads the "REPEAT_MODE" preference back when a new playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	// Fills the track info dialog fields from the item and any stream metadata
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// Stream info is compared by identity with StreamInfo.empty(), the value passed in when a
		// stream lookup is skipped.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			// A current song title is added under the station title after a blank line; for
			// example, title "Station" and song "Tune" give "Station", an empty line, then "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			// Five lines: online or offline (status 0 means offline), current and unique
			// listeners, peak, maximum and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set to empty, so onPrepareDialog hides those rows for every
		// item shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument; Back or a
	 * tap outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only when it holds this playlist, so exactly one of play and
		// pause is visible, and play shows while another playlist is playing.
		playing = (playing && isPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Checks that a cached file still exists on disk
	private boolean isCacheFilePresent(AudioCacheService cacheService, String path) {
		// The stored file name is resolved through the cache service's path; a null or empty name
		// counts as missing.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	private boolean isDifferentFromLastBad(String uri) {
		// A null URI is never "different", while a null lastBadHtml makes any non-null URI
		// different.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Sends the user to the system screen for this app's write-settings permission;
	 * onActivityResult rechecks with REQUEST_WRITE_SETTINGS and retries through
	 * setRingtoneWithPermission using the saved row.
	 */
	private void requestWriteSettings(final int requestCode, final int itemIndex) {
		pendingPermissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Let the user grant the permission in the system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI makes the settings screen open on this app's entry.
						intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Called with the activity's playlist field already set to newPlaylist. If the service
		// holds a different playlist, it returns without handing anything over; if it holds the
		// same one under another object, the current row is carried across first.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Same playlist

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually on; otherwise the current item is looked up in the new list,
					// first as an item and then by URI. For example, "a.mp3" at row 3 in the old
					// list and row 5 in the new one gives index 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Try to figure out where it's playing, if anywhere

						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list draws the right state for the
				// current row.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service has no playlist at all, in which case no index is
			// carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so a quick second message replaces the first text instead of
			// queuing behind it.
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void applyToolbarTheme(int accentColor) {
		// -1 means derive the color from the toolbar theme's text color; when no toolbar theme is
		// set, toolbarColor keeps its previous value.
		if (accentColor == -1) {
			int toolbarThemeAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttribute != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute));
				toolbarColor = accentColor;
			}
		} else {
			toolbarColor = accentColor;
		}
		toolbarAccentColor = toolbarColor;

		int toolbarThemeAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttribute != 0) {
			// The accent is read from the themed context, with toolbarColor as the default the
			// theme lookup is given.
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttribute), toolbarColor);
		}

		// The controls are tinted with toolbarColor, not the accent.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(toolbarColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(toolbarColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
	 * for ringtones a phone radio. Each failure shows a toast and returns; otherwise
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setSystemSound(int itemIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(itemIndex))
			item = playlist.getItem(itemIndex);

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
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
	}

	private void setTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The row is also set on the local playlist before the hand-off. The item is fetched through
	 * the adapter, so the position must be an adapter position; with no item or no service only
	 * the local index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(position);

		if (item != null && audioService != null) {
			// Start playing

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, position);

			startService(playIntent);

			// Clearing the cached view makes syncPlaybackUi write the service's now-playing text
			// into the title again.
			trackTitleView = null;
			// When not bound, the play intent is also used to bind; the connection callback then
			// runs syncPlaybackUi.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	private void setTitleText(String text) {
		// Stored so onSaveInstanceState can keep the title across recreation.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private String getSoundTypeName(int type) {
		int nameId;
		// Callers pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(nameId);
	}

	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A base playlist built without tracks is stored through setLastPlaylist before the request is
	 * sent, together with the resource array ids that list the tracks. The result arrives as
	 * PLAYLIST_EXPANDED or PLAYLIST_ERROR, and both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio262675_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio262675/radio_playlist_15";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio262675_PlaylistManager.setLastPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Radio262675_track_files);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio262675_track_titles);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio262675_track_descriptions);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio262675_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The manager is asked to save after expanding, which is why the EXPANDED branch of
		// PlaylistManagerReceiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void refreshAdapter() {
		// Update the list adapter

		if (recyclerView == null)
			return;

		// The adapter is created once and then only given the new playlist, so row views and
		// listeners are kept.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio262675);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls to the row saved by saveListState, 0 if none.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameAsService = (playlist.isSamePlaylist(servicePlaylist));

				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so a playing service and a paused copy of this playlist are left alone; the row
				// is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Nothing is pending, and the flag is already false.
				if (!autoPlayPending)
					return;

				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameAsService = (playlist.isSamePlaylist(servicePlaylist));

				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file shared by the shuffle and repeat settings, separate from the
	 * activity-private file that getPreferences uses for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlayOrder() {
		// The stored name wins over every other source; Playlist.ShuffleMode.valueOf throws
		// IllegalArgumentException if the stored name is no longer a constant.
		String storedMode = getAudioPreferences().getString(PLAYLIST_MODE, null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		// With nothing stored: the local playlist's mode, else the service's, else SEQUENTIAL.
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

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to row 0, the top of the list, when nothing was saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example an empty list; the position is stored
			// as 0 instead.
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			// Get the current list position and save it in shared preferences
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor ed = preferences.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state and current row are stored beside the scroll row in
						// the same commit.
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		// Visibility is forced back because the timer may have stopped on an invisible tick.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds this same playlist, whether or not it is actually playing.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so it is treated as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE blocks the ringtone
		// entry.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Determines whether an external storage device is mounted.
	 *
	 * @return true if external storage is mounted
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		boolean pending;

		// Until onCreateOptionsMenu has found the refresh item, the request is only remembered in
		// progressPending.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void syncPlaybackUi() {
		// Nothing is updated unless the service holds this playlist.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only when the view is not cached yet, which is the state
				// playTrack and onStop leave it in.
				if (trackTitleView == null)
					setTitleText(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing first keeps a single progress chain running even when this is
					// called repeatedly.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio262675_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The playlist reaches the manager through the static setLastPlaylist, not as an intent
		// extra.
		Radio262675_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrack(position);

		// Log an event in Analytics

		Analytics.logEvent("Radio", "Play", "Radio262675");
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		// The action goes in the group id and the row position in the item id, which
		// onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);

		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(MENU_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Each entry appears only when its allowed flag is set; the ringtone entry also needs a
		// phone radio.
		if (ringtoneAllowed && isPhoneAvailable())
			contextMenu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			contextMenu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			contextMenu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			contextMenu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio262675_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called when an activity returns a result.

		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// The permission has been granted

				if (pendingPermissionRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingPermissionRequestCode, pendingItemIndex);
				}
			} else {
				pendingPermissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		// Play hands this playlist to the service and starts at its current row, or row 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 3);
				startService(intent);

				// Log an event in Analytics

				Analytics.logEvent("Radio", "Play", "Radio262675");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local current row moves and the list is redrawn.
			if (isPlaylistPlaying()) {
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
			if (isPlaylistPlaying()) {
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
			// Toggles on the stored order; any value other than SEQUENTIAL switches back to
			// SEQUENTIAL.
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, and each click cycles OFF,
			// ONE_TRACK, ALL_TRACKS, OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 is passed to the superclass unchanged.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the matching
		// lookup.
		if (groupId == MENU_ITEM_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case CONTEXT_MENU_SET_RINGTONE:
			if (ringtoneAllowed) {
				// When settings are writable the flow goes straight to the storage permission
				// step; otherwise write-settings access is requested first and the step runs from
				// onActivityResult.
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_PERMISSION_SET_RINGTONE, itemId);
				else
					requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, itemId);
			}
			break;

		case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, itemId);
				else
					requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION, itemId);
			}
			break;

		case CONTEXT_MENU_SET_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_PERMISSION_SET_ALARM, itemId);
				else
					requestWriteSettings(REQUEST_PERMISSION_SET_ALARM, itemId);
			}
			break;

		case CONTEXT_MENU_SHARE_TRACK:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String nowPlayingText = buildNowPlayingText(audioItem);
						// An item that yields no text falls back to the station name chosen by
						// accentColor.
						if (nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

		case 11:
			// Download the track into the cache and play it when done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// The play intent and the nested load intent each take a fresh request code,
					// because PendingIntents for the same service that differ only in extras would
					// otherwise match one another.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
					if (currentPlaylist != null)
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Radio262675_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
					Intent loadIntent = Radio262675_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					// The download is handed this PendingIntent so playback can start once the
					// file is cached. The bound cache service is used directly when present;
					// otherwise a DOWNLOAD intent with the autoplay extras starts it.
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						// Log an event in Analytics

						Analytics.logEvent("Radio", "Play", "Radio262675");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Download the track into the cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Queues a cache download with autoplay off, either through the bound service
					// or by starting it.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.queueDownload(audioItem.uri);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it the entry does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;

		case 14:
		case 15:
			playTrack(itemId);

			// Log an event in Analytics

			Analytics.logEvent("Radio", "Play", "Radio262675");
			break;

		case 16:
			// Pause the current track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			// Stop the current track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// Resets the row's saved cache progress to 0, stopping playback first when it is
				// the current row, then redraws the list.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Deletes the cached file through the bound service, or starts the service
					// with a DELETE intent when not bound.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.delete(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio262675_activity_title);
		// The control bar is inflated from a stub; if inflation yields no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// Set up button listeners

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
		if (seekBarView != null)
			seekBarView.setOnSeekBarChangeListener(seekListener);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's size, so RecyclerView can skip relayouts when the adapter
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = StationNames.getDefaultIndex(this);

		boolean showInfo;
		// A saved pending lookup forces showInfo, so the playlist below is loaded at once rather
		// than only when older than a day.
		if (savedInstanceState != null) {
			showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showInfo = false;
		}
		Intent startIntent = getIntent();
		// Autoplay is read only on a fresh start, so recreation does not play the track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);

			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded if older than one day
		// (86,400,000 ms) or at once, and any other playlist is built from the resource arrays and
		// shown directly. When the manager is busy, its result broadcast will deliver the
		// playlist.
		if (!Radio262675_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio262675_track_types, R.array.Radio262675_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload right away if the track info dialog is being restored
				loadPlaylistIfStale(!showingTrackInfo && !showInfo ? 86400000L : 0L);
			} else {
				// Construct it from the literals

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio262675/radio_playlist_15";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio262675_track_files, R.array.Radio262675_track_titles, R.array.Radio262675_track_descriptions, R.array.Radio262675_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are computed here; after recreation they were already
				// restored from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio262675_track_types, R.array.Radio262675_track_files);
			}
			// A busy manager that is expanding shows the refresh animation until its result
			// arrives.
			if (Radio262675_PlaylistManager.isExpanding(this)) {
				// Playlist is expanding

				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the display rotation

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The rotation at creation is kept in displayRotation.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The dialog was cancelled, inform the track info task

					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;
		// The share item is shown as an action with its icon, or removed when sharing is off.
		if (shareOptionEnabled) {
			item = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable playlists; its reference drives start and
		// stop of the animation.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass's own overload finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The running lookup is cancelled and its item dropped before teardown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
		case R.id.share:
			String nowPlayingText = "";
			// With a track loaded in the service, the text is its now-playing text (unless that is
			// the no_track string) plus a shareable URI; otherwise it is built from the playlist's
			// current item.
			if (audioService != null && audioService.hasCurrentTrack()) {
				final String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, title);
				final AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += audioItem.uri;
				}
			} else {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();

					if (index != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(currentItem);
					}
				}
			}
			if (nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio262675.this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		// The shuffle items leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlayOrder(shuffleMode, null);
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlayOrder(shuffleMode, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			// The list position is saved first so refreshAdapter scrolls back to it when the
			// expanded playlist arrives.
			saveListState();
			expandPlaylist();

			// Log an event in Analytics

			Analytics.logEvent("Radio", "Refresh", "Radio262675");
			handled = true;
			break;

		case R.id.goto_current_track:
			// This entry shows the no_current_track toast in every case.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the scroll row current whenever the activity leaves the foreground.
		saveListState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Each section's heading, divider and text are shown only when its text is non-empty,
			// and are all hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				// Update the year, if any

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				// Update the shoutcast stream info, if any

				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because scrollTo has no effect until the new
							// text has been laid out.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, Radio262675.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = trackInfoItem;
			// A null item, for example after a restore with no lookup pending, closes the progress
			// dialog with a toast, posted so it runs after the show.
			if (item != null) {
				// Streams use StreamInfoTask unless their URI matches the last failed one; assets
				// are opened from the playlist folder; other items go to RemoteTrackInfoTask.
				// Every path ends in showTrackInfo or the error toast.
				if (item.type.isLiveStream()) {
					// It's a stream, get the stream info

					if (isDifferentFromLastBad(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask sit = new StreamInfoTask(new Radio262675DownloadListener(this, item));
						trackInfoTask = sit;

						// Execute the AsyncTask

						String[] params = new String[] {
							item.uri,
						};
						sit.execute(params);
					} else {
						// This one failed before, fall back to track info that was provided with the item

						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					// Not a stream

					trackInfoItem = item;

					TrackInfoCallback listener = new Radio262675TrackInfoCallback(this, item);

					if (item.isAsset()) {
						// Asset track

						AssetInfoTask task = new AssetInfoTask(listener);

						trackInfoTask = task;

						try {
							String filepath = item.uri;

							String folderName = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
							if (folderName != null && !"".equals(folderName)) {
								// For example, folder "audio" and URI "a.mp3" open "audio/a.mp3";
								// a null or empty folder leaves the URI alone.
								filepath = folderName + "/" + filepath;
							}

							AssetFileDescriptor afd = getAssets().openFd(filepath);

							// Execute the AsyncTask

							AssetFileDescriptor[] params = new AssetFileDescriptor[] {
								afd,
							};
							task.execute(params);
						} catch (IOException e) {
							// If the asset cannot be opened, the info dialog shows the item's own
							// title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio262675ShowTrackInfoTask(this, item));
							}
						}
					} else {
						// Remote web track

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

						trackInfoTask = task;

						// Execute the AsyncTask

						String[] params = new String[] {
							item.uri,
						};
						task.execute(params);
					}
				}
			} else {
				// Post event to perform next action

				if (handler != null) {
					handler.post(new Radio262675ErrorToast(this));
				}
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_PERMISSION_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_PERMISSION_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: a stored EXPANDED status expands again, a SAVED
		// status reloads when older than one day, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio262675_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The pending lookup, the last failed URI and the dialog contents are saved so onCreate
		// can restart the lookup or rebuild the dialog.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is read from the live view, and only while the dialog shows.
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

	@Override
	public void onStart() {
		// Binds the audio service, binds the cache service, registers the three receivers and then
		// syncs the UI; each step is guarded so a repeated onStart without onStop does not bind or
		// register twice.
		super.onStart();
		// Get player type from preferences

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Service is not bound

			serviceBinding = true;

			Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns false when the service cannot be bound, leaving the flag false
			// so onStop does not unbind.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_AUDIO_SERVICE_STATE_CHANGED);
			filter.addAction(ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_AUDIO_SERVICE_POSITION_CHANGED);
			filter.addAction(ACTION_AUDIO_SERVICE_TRACK_CHANGED);
			filter.addAction(ACTION_AUDIO_SERVICE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Trigger an auto-save

		if (playlistExpandable && !Radio262675_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// serviceBinding is reset only here, so a bind still pending at stop is unbound too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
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
		stopBlinking();
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// A swatch of -1 leaves the control bar background unchanged; the theme is reapplied with
		// the given accent either way.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The layout the superclass installs for this activity.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_RINGTONE_SET.equals(action)) {
			} else if (ACTION_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old one, so the new playlist is handed over below even when
				// syncServicePlaylist returned early.
				boolean sameAsService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// An arriving playlist gets the saved repeat mode, else OFF. Shuffle comes from
				// getPlayOrder.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist newPlaylist = Radio262675_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					// A loaded playlist is saved again here; an expanded one was already saved by
					// the manager.
					savePlaylist();

					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean sameAsService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist newPlaylist = Radio262675_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				String statusString = intent.getStringExtra(EXTRA_STATUS);
				if (statusString != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not a constant; only ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Called when an audio-related broadcast is received.

			String action = intent.getAction();

			// Every broadcast is ignored while the service holds another playlist.
			if (!isPlaylistPlaying()) {
				// Don't update UI if this activity is not controlling the player.

				return;
			}

			if (ACTION_AUDIO_SERVICE_STATE_CHANGED.equals(action)) {
				// Playback state changed

				String state = intent.getStringExtra(EXTRA_AUDIO_SERVICE_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// The state extra is the enum name; a null or unknown name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null)
						// Update title text

						setTitleText(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);

					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");
					break;

				// A stop resets bar and time, shows play, and blanks the title unless it already
				// shows no_track.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");

					// No need to show Pause button

					updatePlayPauseButtons(false);

					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTitleText("");
					break;

				case Playing:
					// syncPlaybackUi restarts the one-second progress chain.
					syncPlaybackUi();

					updatePlayPauseButtons(true);

					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				default:
					break;
				}

				// Force refresh of list to show proper track state icons

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (ACTION_AUDIO_SERVICE_POSITION_CHANGED.equals(action)) {
				// Playback position updated

				if (seekBar != null) {
					// A missing position extra counts as 0, shown as "0:00".
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

					seekBar.setProgress(position);

					setTimeText(formatTime(position));
				} else {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

					setTimeText(formatTime(position));
				}
			} else if (ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Now playing text has been updated, update UI

				String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// No track loaded

					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, a new text blanks the title unless it shows no_track; for
					// example, "Song" arriving after a stop with the title "Other" sets "".
					boolean isStopped = (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped);
					if (isStopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
						nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			} else if (ACTION_AUDIO_SERVICE_TRACK_CHANGED.equals(action)) {
			} else if (ACTION_AUDIO_SERVICE_ERROR.equals(action)) {
				// Display error in the title

				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}

	}

	/**
	 * Runs doInBackground on a worker thread against the activity's playlist, cache service and
	 * audio service, and returns a Boolean that tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio262675 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean updateUi = false;
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			if (currentPlaylist != null && cacheService != null) {
				// QUEUED downloads are restarted only while the network is connected.
				boolean allowCacheDownload = NetworkState.isConnected();

				AudioService service = activity.audioService;
				if (service != null) {
					// Is the current playlist playing?

					boolean isPlaylistPlaying = currentPlaylist.isSamePlaylist(service.getPlaylist());
					AudioItem currentTrack;
					if (isPlaylistPlaying) {
						// Get the currently playing item

						currentTrack = service.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}

					int n = currentPlaylist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled())
							break;

						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean ticked = item.matches(currentTrack);

							// Is the item in the cache?

							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								// An item flagged cached whose file has gone loses the flag.
								if (cacheItem.cached) {
									// Cached from asset, is item still there?

									boolean cacheItemExists = activity.isCacheFilePresent(cacheService, cacheItem.fileName);
									if (!cacheItemExists) {
										// Remove cache item from cache db

										cacheService.setCached(uri, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Is item still there?

									boolean cacheItemExists = activity.isCacheFilePresent(cacheService, cacheItem.fileName);

									if (cacheItemExists) {
										cacheService.setCached(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (allowCacheDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Is it cacheable?

									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.queueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistPlaying || !ticked)) {
									// Reset to stopped

									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}
							if (isPlaylistPlaying && ticked) {
								// This is the current track

								CacheItem.CacheState newState;

								// The current track gets STREAMING, PLAYING or PAUSED from the
								// service; a service that is neither playing nor paused leaves the
								// row's state unchanged.
								if (service.isPlaying()) {
									if (service.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else {
									if (!service.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(uri, newState);
								updateUi = true;
							}
						}
					}
				} else {
					// Just check downloaded files

					int n = currentPlaylist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled())
							break;

						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							// Is the item in the cache?

							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								if (cacheItem.cached) {
									// Cached from asset, is item still there?

									boolean cacheItemExists = activity.isCacheFilePresent(cacheService, cacheItem.fileName);
									if (cacheItemExists)
										continue;

									// Remove cache item from cache db

									cacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									// Is item still there?

									boolean cacheItemExists = activity.isCacheFilePresent(cacheService, cacheItem.fileName);

									if (cacheItemExists) {
										cacheService.setCached(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								updateUi = true;
							}
						}
					}
				}
			}

			return updateUi;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cancelled case does nothing in onCancelled either, so a cancelled run never
			// redraws the list.
			boolean updateUi = (Boolean) result;

			if (!isCancelled() && updateUi && activity.recyclerView != null) {
				// Force refresh of list to show proper track state icons

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
