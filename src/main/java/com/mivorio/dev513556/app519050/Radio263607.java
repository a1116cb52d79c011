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

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter that refreshList creates and hands this activity to, so row
 * taps and long presses on the list come back to onItemClick and onCreateContextMenu here.
 */
@SuppressWarnings({"StringConcatenationMissingWhitespace", "Convert2Diamond", "WeakerAccess", "deprecation", "RedundantCast"})
public class Radio263607 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	// These three values serve as context menu group ids, as the type argument of
	// setSoundWithStoragePermission and as permission request codes, so onRequestPermissionsResult
	// can switch on them directly. They must stay distinct from the other group ids used in
	// onContextItemSelected (4, 6 and 11 to 19).
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;

	// Request code for the system "modify system settings" screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// The single file name given to the playlist manager for loading, saving and expanding, and to
	// createLoadIntent, so all of these paths read and write the same stored playlist.
	private static final String PLAYLIST_FILENAME = "Radio263607_playlist.json";

	private static boolean firstRun = true;
	// Static, so one checker instance serves every instance of this activity; isParentReachable
	// asks it with this activity and the "material" key.
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Set by onToolbarSwatchReady only when the swatch colour is not -1, and used as the
	// background of the music controls.
	private int toolbarColor;

	// Scroll offset of the track info dialog. onSaveInstanceState writes it, onCreate restores it
	// with a default of 0, onPrepareDialog scrolls to it, and each new track info display resets
	// it to 0.
	int trackInfoScrollY;

	// The running track info fetch. It is cancelled when the progress dialog is cancelled or the
	// activity is destroyed, and cleared when results arrive through showTrackInfo or the nested
	// callbacks.
	TrackInfoTask trackInfoTask;
	private boolean autoPlayFirst;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	// Records that the refresh animation was asked for before the refresh menu item existed;
	// onCreateOptionsMenu replays the request, and the flag survives recreation through the saved
	// instance state.
	private boolean startProgressWhenReady;
	// True when the tracks come through the playlist manager (load, expand, save) rather than
	// being built directly from resources; it decides whether onStop saves the playlist and
	// whether onRestart reloads it.
	private boolean playlistExpandable;
	// Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable in
	// onCreate.
	private boolean refreshNeeded;
	// True while the track info dialog is meant to be up. The dialog's OK button and cancel clear
	// it, and on recreation onCreate uses it to load the playlist with a zero age limit.
	boolean showingTrackInfo;
	// The track info fields below are written by showTrackInfo or the nested callbacks and read by
	// onPrepareDialog, where a null or empty value hides that section of the dialog.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; it is then the value
	// given to StationNames.getName when a share needs a fallback text.
	int themeColor = -1;
	private Playlist playlist;
	private TrackInfoHolder playbackListener;
	private PlayerType playerType = PlayerType.STREAM;
	// Both colours are overwritten by applyThemeColor, which onCreate calls, so the start values
	// only matter before that call; toolbarAccentColor is derived from accentColor there.
	private int accentColor = -536870913;
	private int toolbarAccentColor = -536870913;

	// bindRequested is set as soon as bindService is called, before any connection arrives, so
	// onStart does not bind a second time in between; onStop unbinds when either flag is set and
	// then clears both.
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Holds the return value of bindService from onStart, so it is true from the moment the bind
	// is accepted, not from the connection; onServiceDisconnected and onStop clear it.
	private boolean cacheServiceBound;
	// With these values only the share entry and the track info entry are added by
	// onCreateContextMenu, and onContextItemSelected ignores the ringtone, notification and alarm
	// groups.
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// Each receiver is created and registered in onStart only when its field is null, and onStop
	// unregisters it and sets the field back to null, so registration happens once per start.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	// Cancelled and dropped in onStop.
	private CacheSyncTask cacheTask;
	// The view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
	// onSaveInstanceState reads its scroll offset.
	private View trackInfoView;
	private boolean shareMenuVisible = true;
	private boolean titleBlinkState = false;
	// Created with the activity, so it posts to the main thread's looper; showTrackInfo and
	// onPrepareDialog use it to get results from background tasks onto the UI thread.
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	// Track index from the "AutoPlayTrack" extra on a fresh start, or -1 for none;
	// onServiceConnected or refreshList plays it and resets it to -1 so it is not replayed.
	private int autoPlayTrack = -1;
	// Saved and restored under the "LastBad7Html" key; isNewBadPage compares against it, and a
	// live stream uri equal to it skips the stream info fetch in onPrepareDialog.
	volatile String lastBadUrl;
	// The item whose info is being fetched while dialog 3 is up. It is saved as a parcelable, and
	// a non-null value on recreation makes onCreate load the playlist with a zero age limit.
	AudioItem gettingTrackInfoItem;

	// On connect the service is read out of the binder's serviceRef, the now-playing area is
	// updated, and the playlists of the activity and the player are reconciled before any pending
	// auto-play starts.
	@SuppressWarnings("FieldCanBeLocal")
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef.get() can return null, which is why every later step here checks
			// audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			if ((audioService != null) && isPlayerPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				// If paused, make sure the time field is blinking
				if (titleBlinker != null) titleBlinker.start();
			}
			// An empty or missing player playlist is replaced by this activity's one; a different
			// non-empty one is left alone, so opening this screen does not take over another
			// playlist.
			if (playlist != null) {
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if ((pl == null) || (pl.size() == 0)) {
						// Player does not have one, so give it ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						// When both describe the same playlist, the activity adopts the service's
						// instance so both sides share one object, and the adapter is pointed at
						// it so the list shows the player's current index.
						if (playlist.isSamePlaylist(pl)) {
							playlist = pl;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Make sure the list view has the correct playlist, too
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(pl);
						}
					}
					// A specific track from the launching intent wins over playing the first
					// track; both flags are reset so a later reconnect does not start playback
					// again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	// On connect the cache service is switched to the shared "audio_cache.dat" and then merged
	// with this activity's own cache file, in that order on every connect. A disconnect also drops
	// playbackListener.
	@SuppressWarnings("FieldCanBeLocal")
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Radio263607_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playbackListener = null;
		}
	};
	// Each tick flips the time text between visible and invisible, so a paused track's time
	// blinks. It is started on pause and stopped on play, prepare, stop and onStop; the tick
	// interval lies in BlinkTimer.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Blink the track time text
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
				titleBlinkState = !titleBlinkState;
			}
		}
	});
	// The last text given to setTrackTitle, kept even when the view is missing so it survives
	// recreation; the Stopped and text-changed handlers compare it with the no_track string.
	private String statusText;

	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		@Override
		AudioService getAudioService() {
			// Hands the seek listener the service only while it holds this activity's playlist,
			// and null otherwise.
			return isPlayerPlaylist() ? audioService : null;
		}
	};
	// Reads the position once per run and shows it, or "0:00" when the service reports -1. It
	// reposts itself 1000 ms later only while the service is playing, so the chain ends on its own
	// when playback stops; updateNowPlaying removes it before posting so only one chain runs.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	// Carry a pending sound request across the asynchronous rationale dialog, the system settings
	// screen and the permission result; -1 means none, and each end path resets both.
	private int permRequestCode = -1;
	private int permTrackIndex = -1;
	// One Toast is reused so a new message replaces the shown one rather than queueing behind it.
	private Toast toast = null;

	// Builds the "listening to" text. An untitled item uses its uri. A titled one adds album,
	// artist and year in brackets, in that order, separated by commas: title "Song" with artist
	// "Band" gives "Song (Band)". A remote item then gets a space and its uri appended. A null
	// item gives an empty string.
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title == null) || (title.length() == 0)) {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) nowPlaying = item.uri;
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// With album "Live" and year "1999" but no artist, title "Song" gives "Song (Live,
				// 1999)"; a title with none of the three stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasArtist) nowPlaying = nowPlaying + ", " + artist;
						if (hasYear) nowPlaying = nowPlaying + ", " + year;
					} else if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasYear) nowPlaying = nowPlaying + ", " + year;
					} else if (hasYear) nowPlaying = nowPlaying + year;
					nowPlaying = nowPlaying + ")";
				} else {
					nowPlaying = title;
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
					nowPlaying = nowPlaying + item.uri;
				}
			}
		}
		// An empty result stays empty rather than being wrapped, so callers can tell it apart and
		// fall back to the station name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	private void setSoundWithStoragePermission(int type, int trackIndex) {
		int permissionCheck;
		// The pending request is stored before any check, because the rationale dialog and the
		// permission result finish it later from these fields.
		permRequestCode = type;
		permTrackIndex = trackIndex;
		permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granted already: dispatch at once and clear the pending request; other type values match
		// no case and only clear it.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// We already have permission, so handle as normal
			switch (type) {
				case SET_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permRequestCode = -1;
			permTrackIndex = -1;
		} else {
			// Do we need to explain?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*. After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								permRequestCode = -1;
								permTrackIndex = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio263607.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permRequestCode);
								break;
							default:
								permRequestCode = -1;
								permTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permRequestCode = -1;
						permTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}

    // Starts the manager's LOAD action with the shared file name and a maximum age; the outcome
    // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    // onCreate passes 0 or one day, onRestart one day.
    private void loadPlaylist(long maxAgeMillis) {
		// Load playlist
		Intent playlistIntent = new Intent("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.action.LOAD", null, this, Radio263607_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	// Clears the task and item fields at once, then builds the dialog text on the UI thread
	// through the handler. The title is the item title, followed by two line separators and the
	// song title when the stream reports one; the shoutcast text lists online status, listeners,
	// peak, maximum and bitrate.
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Possibly called from a background thread, so use handler to get it onto the UI thread
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // getting track info...
					CharSequence msg;
					// A null info or the shared empty instance leaves the shoutcast text empty,
					// which makes onPrepareDialog hide that whole section.
					if ((info == null) || (info == StreamInfo.empty())) {
						trackInfoTitle = item.title;
						msg = "";
					} else {
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						else trackInfoTitle = item.title;

						// A status of 0 picks the offline string and any other value the online
						// one.
						msg = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are blanked because stream info carries none of them,
					// so those dialog sections are hidden.
					trackInfoShoutcast = msg.toString();
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // track info

					isNewBadPage(item.uri);
				}
			});
		}
	}

	// Sets the mode on the activity's playlist and on the player's playlist, which may be the same
	// object, and stores it under PLAYLIST_MODE, which getPlaylistMode reads before anything else.
	// commit writes synchronously.
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.shuffleMode = mode;
		}

		// Also update stored setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	// Updates the player, the loaded playlist and the stored REPEAT_MODE setting, which
	// PlaylistManagerReceiver reapplies to each playlist that arrives.
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// Update player's mode
		if (audioService != null) audioService.setRepeatMode(mode);

		// Update currently loaded mode
		if (playlist != null) playlist.repeatMode = mode;

		// Update the stored setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	// Both buttons share one listener, which tells them apart by the which argument; a back-press
	// cancel goes to the separate cancel listener.
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	// The pause button shows only when playing and the service holds this activity's playlist;
	// otherwise the play button shows. Both views are looked up once and then kept in fields.
	private void updatePlayPauseButtons(boolean nowPlaying) {
		boolean show_pause = nowPlaying && isPlayerPlaylist();

		// Show either the play or the pause button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show_pause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show_pause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	// A null url gives false; with lastBadUrl null, "a" gives true, and a url equal to lastBadUrl
	// gives false.
	private boolean isNewBadPage(String url) {
		// See if the url differs from the last one that failed
		return ((url != null) && !url.equals(lastBadUrl));
	}

	// Explains the need first, then on OK opens the system screen for changing system settings for
	// this package; onActivityResult picks the flow up again under REQUEST_WRITE_SETTINGS.
	private void requestSettingsPermission(int type, int trackIndex) {
		permRequestCode = type;
		permTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_NEGATIVE:
						permRequestCode = -1;
						permTrackIndex = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						// Ask for permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri directs the settings screen to this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						permRequestCode = -1;
						permTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permRequestCode = -1;
				permTrackIndex = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the player while keeping its place. If the player is on
	// some other list, nothing changes. If it is on the old version of this list, the index of its
	// current item is found in the new list and the playback state is copied before the new list
	// is handed over.
	private void syncPlaylistWithPlayer(Playlist newPlaylist) {
		// Carry the player's current track and state over to the newly loaded playlist
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the player's playlist no longer matches the activity's old one, index
				// mapping is needed; when it still matches, only the playback state is copied.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The player's own index is used only if the item at it is still the item
					// being played; otherwise the item is searched for, first as an equal item and
					// then by uri.
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// came.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the player had no playlist, in which case no state is copied.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The Toast is created once with empty text and then only has its text replaced.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int swatchColor) {
		// Without a swatch colour, fall back to the contrast colour of the toolbar theme
		if (swatchColor == -1) {
			// A swatch colour of -1 means none, so the text colour of the toolbar theme is used;
			// without a toolbar theme accentColor keeps its earlier value.
			int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
				accentColor = swatchColor;
			}
		} else {
			accentColor = swatchColor;
		}

		toolbarAccentColor = accentColor;
		// The toolbar accent is derived from accentColor through the themed toolbar context, or
		// equals accentColor when there is no toolbar theme.
		int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbar_theme), accentColor);
		}

		// Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
		// its colour; title and time text get the same colour.
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(accentColor);
		}

		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(accentColor);
		}
		ImageView img = (ImageView)findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Checks in order that external storage is mounted, a playlist exists, the index is valid and
	// the track is not a live stream, then starts SetRingtoneService with the item, the playlist
	// folder and the type. Each failed check shows a long toast naming the cause.
	private void startSetRingtone(int trackIndex, int type) {
		// Make sure we can write to external storage first
		if (hasStorage()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio263607.this,
								Radio263607.this.getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// A ringtone can only be set on a device with telephony
						if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
							// A ringtone needs telephony, while notification and alarm sounds pass
							// this check on any device.
							Intent setRingtoneIntent = new Intent(Radio263607.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(Radio263607.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Radio263607.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio263607.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio263607.this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	// The view is looked up lazily and kept; onStop does not clear it, so it is reused after a
	// restart.
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	// Moves the playlist's current index, takes the item from the adapter, and sends the player a
	// play intent with the index. Nothing happens without an adapter item or a service reference.
	private void playTrack(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist); // Update service with changed playlist
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Dropping the cached title view makes the next updateNowPlaying set the title
				// again, because it only sets the title when that field is null.
				trackTitleView = null;

				// If not yet bound, the same play intent is used to bind, and onServiceConnected
				// then updates the screen.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	// statusText is stored before the view lookup, so it is kept even when the view is missing.
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	// Maps the three RingtoneManager types to their display names; any other value throws
	// IllegalArgumentException.
	private String soundTypeName(int type) {
		int msgId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				msgId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				msgId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				msgId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(msgId);
	}

	// Lower-cases the literal, giving "radio_event".
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Publishes an empty playlist carrying this activity's name, modes and owner class as the
	// manager's current playlist, then sends EXPAND with the four resource array ids and asks for
	// a save afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops
	// the animation started here.
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio263607_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio263607/radio_playlist_87";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio263607_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio263607_track_files);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio263607_track_titles);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio263607_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio263607_track_types);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
		// false.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean hasStorage() {
		// Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Expands the refresh menu item into its action view; before the menu exists the request is
	// recorded in startProgressWhenReady for onCreateOptionsMenu to replay.
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Start it once the menu item exists
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared as well, so a menu created later does not restart the animation.
		startProgressWhenReady = false;
	}

	// Does nothing unless the service holds this activity's playlist. With a current track it sets
	// the title when the view is not cached, shows the position ("0:00" for -1), and restarts the
	// once-a-second progress updater while playing; it always syncs the play/pause buttons.
	private void updateNowPlaying() {
		if ((audioService != null) && isPlayerPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && (timeCurrentView != null)) {
					// Removing first keeps a single updater chain running even when this is called
					// repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// The playlist is handed over through the manager's static current-playlist slot before SAVE
	// is sent; the intent carries only the file name.
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.action.SAVE", null,
				this, Radio263607_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio263607_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as a row with no adapter position, are ignored.
		if(index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio263607");
	}

	// Each entry's item id is the row index and its group id is the action, which
	// onContextItemSelected reads back. The track info entry (group 6) is added only when the row
	// has an item; the ringtone entry also needs telephony.
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio263607_activity_title);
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

	// Returning from the settings screen: if writing is now allowed, the stored request goes on to
	// the storage permission step; if not, it is dropped. The base class is called in both cases.
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must be set, since setSoundWithStoragePermission needs the type and
				// the track.
				if ((permRequestCode != -1) && (permTrackIndex != -1)) {
					setSoundWithStoragePermission(permRequestCode, permTrackIndex);
				}
			} else {
				permRequestCode = -1;
				permTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handles the control buttons. Play hands the playlist to the service with its current index,
	// or 0 when there is no playlist. Previous and next go to the service while it holds this
	// playlist; otherwise they only move this playlist's index and redraw the list.
	@Override
	public void onClick(View v) {
		if (v == null) return;

		switch (v.getId()) {
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio263607");
				}
				break;

            case R.id.prev:
                // isPlayerPlaylist also proves audioService non-null, so the service calls here
                // need no further check.
                if (isPlayerPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayerPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between the two modes, starting from the stored mode as
				// getPlaylistMode reports it.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Toggle shuffle mode:
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: // off -> one track
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK: // one track -> all tracks
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS: // all tracks -> off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	// The item id is the row index and the group id the action, as set in onCreateContextMenu; an
	// id of -1 goes to the base class. Group 6 stores the item and shows dialog 3, whose
	// onPrepareDialog starts the actual fetch.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int section = item.getGroupId();
			if (section != 6) {
				switch (section) {
					case SET_RINGTONE:
						if (ringtoneAllowed) {
							// Sound choices need the system settings permission first, then
							// storage permission; without settings permission the request is
							// parked and requestSettingsPermission takes over.
							if (canWriteSettings()) {
								setSoundWithStoragePermission(SET_RINGTONE, index);
							} else {
								requestSettingsPermission(SET_RINGTONE, index);
							}
						}
						break;

					case SET_NOTIFICATION:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								setSoundWithStoragePermission(SET_NOTIFICATION, index);
							} else {
								requestSettingsPermission(SET_NOTIFICATION, index);
							}
						}
						break;

					case SET_ALARM:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								setSoundWithStoragePermission(SET_ALARM, index);
							} else {
								requestSettingsPermission(SET_ALARM, index);
							}
						}
						break;

					case 4: // share
						if (shareAllowed) {
							AudioItem audioItem;
							if (playlist != null) {
								audioItem = playlist.getItem(index);
								if (audioItem != null) {
									// The same text as the share menu's fallback path: formatted
									// item text, or the station name when that is empty.
									String message = formatNowPlaying(audioItem);

									// Fall back to the station name
									if (message.length() == 0) {
										message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
									}

									Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, message);
									startActivity(shareIntent);
								} else {
									Toast.makeText(Radio263607.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(Radio263607.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
						break;

					case 11: // download and play
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if ((audioItem != null)
									&& audioItem.isDownloadable()
									&& (!audioItem.type.isLiveStream())) {
								// Build intent to play it once it has been downloaded
								int requestCode = RequestCodes.next();
								// Builds a play intent that the cache fires once the download
								// finishes, carrying the index, playlist id, manager prefix, title
								// and a pending intent to reload the playlist file; each
								// PendingIntent gets its own request code from
								// RequestCodes.next().
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
										Radio263607_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
								}
								Intent intent = Radio263607_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), intent, 0));

								PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPending != null) {
									// A bound cache service gets the download directly; otherwise
									// the service is started with a DOWNLOAD intent carrying the
									// uri, autoplay true and the pending play intent.
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true, playPending);
									} else {
										// Service is not bound so just start it.
										Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playPending);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio263607");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					case 12: // download
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if ((audioItem != null)
									&& audioItem.isDownloadable()
									&& (!audioItem.type.isLiveStream())) {
								// Only downloadable, non-live items are queued, either through the
								// bound service or by starting it with autoplay false.
								if (cacheService != null) {
									cacheService.queueDownload(audioItem.uri);
								} else {
									// Service is not bound so just start it.
									Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;

					case 13: // cancel download
						if (this.playlist != null) {
							if (cacheService != null) {
								AudioItem audioItem = this.playlist.getItem(index);
								if (audioItem != null) {
									cacheService.cancelDownload(audioItem.uri);
								}
							}
						}
						break;

                    case 14:
                    case 15: // play
						playTrack(index);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio263607");
                        break;

					case 16: // pause
						if (audioService != null) {
							if (playlist != null) {
								// Pause and stop act only when the player holds this playlist and
								// the chosen row is its current track, so a long press on another
								// row does nothing.
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(pauseIntent);
								}
							}
						}
						break;

					case 17: // stop
						if (audioService != null) {
							if (playlist != null) {
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(stopIntent);
								}
							}
						}
						break;

					case 18: // stop playback and reset the download priority
					{
						if (audioService != null) {
							if (playlist != null) {
								boolean handled = false;
								// For the current track, playback is stopped and, if the cache is
								// bound, its progress is reset to 0; for any other track only the
								// progress is reset, and only with the cache bound.
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									audioService.stopPlayback();
									if (cacheService != null) {
										cacheService.setProgress(playlist.getUri(index), 0);
									}
									handled = true;
								} else if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(index), 0);
									handled = true;
								}

								// The list is redrawn only when something was changed.
								if (handled) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

					case 19: // delete cached file
					{
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.delete(audioItem.uri);
								} else {
									// Service is not bound, so just start it.
									Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								}
							}
						}
					}
					break;

					// Unknown groups go to the base class, which decides the return value.
					default:
						return super.onContextItemSelected(item);
				}
			} else if (this.playlist != null) {
				// Track info
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					this.gettingTrackInfoItem = audioItem;
					showDialog(3); // getting track info
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	// Order: inflate the controls into their stub and wire the buttons, set up the list, restore
	// saved state, read the auto-play extra on a fresh start, then get the playlist. The playlist
	// is loaded through the manager, built directly from resources, or awaited from a manager
	// already busy. Theme colours are applied last.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title and also Analytics screen name
		setToolbarTitle(R.string.Radio263607_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id set in its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				// Fallback when didn't inflate, just hide the thing.
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Done before the saved state is read, and on every creation, since themeColor starts at
		// -1.
		if (themeColor == -1) {
			themeColor = StationNames.getDefaultIndex(this);
		}

		boolean forceAsyncLoadIfNotRetained = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was showing or pending makes the playlist load below pass a zero age
			// limit.
			forceAsyncLoadIfNotRetained = showingTrackInfo || (gettingTrackInfoItem != null);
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The extra is read only on a fresh start, so recreation does not auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Radio263607_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio263607_track_types, R.array.Radio263607_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0 when a track
				// info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !forceAsyncLoadIfNotRetained
						// Refresh once a day
						? 24 * 60 * 60 * 1000
						: 0);
			} else {
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays with the stored shuffle mode and repeat OFF, and shown without waiting
				// for any broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio263607/radio_playlist_87";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Radio263607_track_files,
						R.array.Radio263607_track_titles,
						R.array.Radio263607_track_descriptions,
						R.array.Radio263607_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();

				// Make sure the recyclerView has the correct Adapter
				refreshList();
			}
		} else {
			// After recreation these flags come from the saved state; on a fresh start they are
			// worked out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio263607_track_types, R.array.Radio263607_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio263607_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes the fallback colours apply until onToolbarSwatchReady delivers a swatch.
		applyThemeColor(-1);
	}

	// Builds the managed dialogs. Dialog 2 inflates the track info view and keeps it in
	// trackInfoView for onPrepareDialog; its OK button and cancel clear showingTrackInfo. Dialog 3
	// is an indeterminate progress dialog.
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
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
						})
						.create();

			case 3: // Getting track info
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch, clears the pending item and removes dialog 3
						// so it is built anew next time; without a running task the cancel leaves
						// the fields as they are.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	// The share item is forced onto the action bar with its icon, or removed. The refresh item is
	// kept only when refreshNeeded, and a refresh animation asked for earlier is started now that
	// the item exists.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Cancels the fetch, stops the blinker and drops the service reference; unbinding is done in
	// onStop.
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		if (titleBlinker != null) titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the refresh, because refreshList restores it
				// when the expanded playlist arrives.
				saveListPosition();
				startPlaylistExpand(); // start the refresh animation there
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio263607");
				handled = true;
				break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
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

			case R.id.shuffle_mode_off:
				// handled stays false for both shuffle items, so they also go on to
				// super.onOptionsItemSelected.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.share:
				// Share what the user is listening to
				String message = "";
				// The service's now-playing text is preferred, unless it is empty or the no_track
				// text; a remote item's uri is appended after a space.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					// Add the 'listening to [track]' text if set.
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// Add the url of the stream if remote
					if ((audioItem != null) && audioItem.isRemote()) {
						if (message.length() > 0) message = message + " ";
						message = message + audioItem.uri;
					}
				} else {
					// Without a current track in the player, the playlist's current item is
					// formatted instead, and only when it has one.
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						message = formatNowPlaying(playlist.getCurrentItem());
					}
				}

				// Fall back to the station name
				if (message.length() == 0) {
					// Any share ends with non-empty text, the last fallback being the station
					// name.
					message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// Saves the list position each time the activity leaves the foreground.
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retaining = false;
	}

	// Fills the managed dialogs each time they are shown. For dialog 2 every section with empty
	// text has its heading, line and text hidden. For dialog 3 the fetch is started here, so each
	// showDialog(3) begins a new fetch for gettingTrackInfoItem.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: // Track info
				// Only filled while showingTrackInfo holds and the view exists, so a stale dialog
				// keeps its old text.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the dialog has been laid out
							// with the new text, when the offset can be applied.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				break;

			case 3: // Getting track info
				final AudioItem audioItem = gettingTrackInfoItem;
				if (audioItem != null) {
					// Live streams get server info through StreamInfoTask, unless the uri equals
					// lastBadUrl, in which case the dialog opens at once with empty info.
					if (audioItem.type.isLiveStream()) {
						if (isNewBadPage(audioItem.uri)) {
							// Read the stream's server info
							gettingTrackInfoItem = audioItem;
							AudioItemTrackListener cb = new AudioItemTrackListener(this, audioItem);
							StreamInfoTask streamInfoTask = new StreamInfoTask(cb);
							trackInfoTask = streamInfoTask;
							String[] urls = new String[1];
							urls[0] = audioItem.uri;
							streamInfoTask.execute(urls);
						} else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						gettingTrackInfoItem = audioItem;
						TrackInfoCallback cb = new TrackInfoLoadedCallback(this, audioItem);
						// Assets are opened from the playlist folder, or the default folder
						// without a playlist; folder "audio" and uri "a.mp3" give "audio/a.mp3",
						// and an empty folder leaves the uri as is. Anything that is not an asset
						// is fetched as a remote url.
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(cb);
							trackInfoTask = assetTask;
							try {
								String path = audioItem.uri;
								String folder = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
								if ((folder != null) && (!"".equals(folder))) path = folder + "/" + path;

								AssetFileDescriptor fd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								// An asset that cannot be opened ends the fetch and is reported
								// through ShowTrackInfoRunnable on the handler.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) handler.post(new ShowTrackInfoRunnable(this, audioItem));
							}
						} else { // remote url
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(cb);
							trackInfoTask = remoteTask;
							String[] urls = new String[1];
							urls[0] = audioItem.uri;
							remoteTask.execute(urls);
						}
					}
				} else {
					// With no chosen item, TrackInfoErrorRunnable is posted instead.
					if (handler != null) handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// The request codes are the SET_ constants passed by setSoundWithStoragePermission. An empty
	// result array, as on a cancelled request, starts nothing; the pending request is cleared
	// after every code, the base class's included.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_ALARM:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Uses the stored track index, since the permission result itself carries no
					// track.
					startSetRingtone(permTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case SET_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(permTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(permTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permRequestCode = -1;
		permTrackIndex = -1;
	}

	// Only for playlists that go through the manager. An EXPANDED status triggers a new expand,
	// SAVED a reload with a one-day age limit, and any other status nothing.
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			// Reload the playlist from file if it is more than 24 hours old
			PlaylistStatus status = Radio263607_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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

	// Flags that the instance is being kept for a configuration change; onPause clears it again.
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// The scroll offset is read from the live dialog only while it is showing; otherwise no offset
	// is written and onCreate reads 0.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Binds the audio service with a START intent unless a bind is already pending or live, binds
	// the cache service, registers the three local receivers, then brings the now-playing area up
	// to date.
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The bind result is kept, so a refused bind leaves the flag false and the next
			// onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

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

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateNowPlaying();
	}

	// Mirrors onStart. The playlist is saved unless the manager is already saving or expanding;
	// both services are unbound and the receivers unregistered. The time text is made visible and
	// its updater removed, and the cached title view and seek bar are dropped so they are looked
	// up again.
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio263607_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// onServiceConnected starts the blinker again after the next bind if playback is still paused.
		if (titleBlinker != null) titleBlinker.stop();
		// Stopping the blinker can leave the time text hidden, so it is shown explicitly.
		if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}


	// A real toolbar colour becomes the background of the music controls; the contrast colour is
	// passed on, where -1 makes applyThemeColor fall back to the theme's colours.
	@Override
	protected void onToolbarSwatchReady(int color, int contrastColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (buttonLayout != null) buttonLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(contrastColor);
	}

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings() {
		boolean result;
		// Before Android M (API 23) there is no runtime check for writing system settings, so it
		// counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	// Set in onServiceConnected and cleared only in onDestroy, so it can outlive a disconnect or
	// an unbind.
	protected AudioService audioService;

	// True when the audio service is playing this activity's playlist
	private boolean isPlayerPlaylist() {
		// Requires both references, and the service's playlist must describe the same playlist as
		// this activity's one.
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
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

	// Reacts to the playlist manager. A loaded or expanded playlist replaces the activity's one,
	// gets the stored modes, is synced with the player and shown; a loaded one is also saved and
	// the now-playing area updated. A missing file starts an expand, and an expand error only
	// stops the animation.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before the playlist is swapped: true when the player has no playlist or
				// holds the old version of this one, and only then is the new one handed over
				// below.
				boolean wasPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// valueOf uses the stored name, or OFF when none is stored.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio263607_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;

					// Update modes:
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithPlayer(playlist);

					// Update the UI
					refreshList();

					savePlaylistToFile();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update now playing text and time
					updateNowPlaying();
					if ((audioService != null) && (isPlayerPlaylist())) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							// If paused, make sure the time field is blinking
							if (titleBlinker != null) titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist, so the tracks are built from resources by the manager.
				startPlaylistExpand();
			} else if ("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Radio263607_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;

					// Update modes:
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithPlayer(playlist);

					// Update the UI
					refreshList();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the animation even when the manager published no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev513556.app519050.Radio263607.PlaylistManager.broadcast.ERROR".equals(action)) {
				String st = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (st != null) {
					// valueOf expects the exact name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(st);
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

	// Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	// saved position. A pending auto-play starts only when the player is stopped or is paused on
	// another playlist; with autoPlayTrack 2 and the player busy elsewhere, nothing plays and the
	// request is still dropped.
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263607));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				// Start any pending auto-play
				if (autoPlayTrack >= 0) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayFirst) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
				} else return;
				autoPlayFirst = false;
			}
		}
	}

	// Modes are kept in a named preferences file, apart from the activity's own preferences that
	// hold the list position.
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
	}

	// Order of preference: the stored mode, then the loaded playlist's mode, then the player's,
	// then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no
	// constant.
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String saved = getPrefs().getString("PLAYLIST_MODE", null);
		if (saved != null) mode = Playlist.ShuffleMode.valueOf(saved);
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void restoreListPosition() {
		// Scroll back to the saved top item of the list
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Without a stored position the list scrolls to row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	// Stores the first completely visible row in the activity's own preferences, along with the
	// playlist's playback state and current track when there is a playlist.
	private void saveListPosition() {
		if (layoutManager != null) {
			// Remember the top visible item of the list
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so 0 is stored instead.
			if (index == RecyclerView.NO_POSITION) index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	// Ignores every broadcast unless the player holds this activity's playlist. State changes set
	// the buttons, the blinker, the time and the title, then redraw the list; position changes
	// move the seek bar and time; text changes set the title; errors show their message as the
	// title.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayerPlaylist()) return;

			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
				String playStateName = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				// valueOf expects the exact name of a PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playStateName);
				switch (playbackState) {
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						// stop blinking and show the time text
						if ((titleBlinker != null) && (timeCurrentView != null)) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

                    case Preparing:
                        // Preparing shows the pause button, resets the progress to 0 and shows the
                        // new track's title before any position arrives.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

					case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if ((titleBlinker != null) && (timeCurrentView != null)) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track text,
						// which is left in place.
						if ((statusText != null) && !statusText.equals(Radio263607.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text; while stopped, real text is blanked unless
				// the title already shows no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(Radio263607.this.getString(R.string.no_track))) {
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitle(msg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// The steps of showing a file's tags, called by TrackInfoLoadedCallback and
	// ShowTrackInfoRunnable.
	void hideTrackInfoProgressView() {
		// The three helpers below each reset one piece of fetch state for the nested classes: the
		// task, the pending item and the scroll offset.
		trackInfoTask = null;
	}

	void setupTrackInfo() {
		gettingTrackInfoItem = null;
	}

	void removeTrackInfo() {
		trackInfoScrollY = 0;
	}

	// Other activities' files take these class names, so they are nested here.
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		/**
		 * Receives file tags for a track, closes the progress dialog and opens the track info
		 * dialog. A null trackInfo blanks artist, album and year, and the shoutcast text is always
		 * empty, so those sections are hidden.
		 */
		TrackInfoLoadedCallback(Radio263607 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// The progress dialog is removed first, so it does not stay behind the info dialog.
			radio.removeDialog(3);
			radio.hideTrackInfoProgressView();
			radio.trackInfoTitle = item.title;
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.removeTrackInfo();
			radio.showingTrackInfo = true;
			radio.setupTrackInfo();
			radio.showDialog(2);
		}

		private final AudioItem item;
		private final Radio263607 radio;
	}

	// Shows the track info dialog with only the title and description, used when an asset could
	// not be opened.
	static final class ShowTrackInfoRunnable implements Runnable {
		ShowTrackInfoRunnable(Radio263607 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.hideTrackInfoProgressView();
			radio.setupTrackInfo();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.removeTrackInfo();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}

		private final Radio263607 radio;
		private final AudioItem item;
	}

	// Closes the progress dialog and reports with a long toast that no track info could be got.
	static final class TrackInfoErrorRunnable implements Runnable {
		TrackInfoErrorRunnable(Radio263607 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		private final Radio263607 radio;
	}

	// Brings the cache states of the playlist items up to date
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services the task reads; every access below goes through
		 * this field.
		 */
		Radio263607 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Walks the playlist and returns whether any cache state was changed. A cached item whose
		 * file is not found is marked uncached; a downloaded item is marked cached if its file
		 * exists and reset to NONE if not. With the player bound, queued items are queued again
		 * when online, playing or streaming items that are not the current one are set to STOPPED,
		 * and the current item gets the player's state.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist pl = activity.playlist;
			if ((pl == null) || (activity.cacheService == null)) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				return false;
			}

			boolean wifiConnected = NetworkState.isWifi();
			boolean isOnline = NetworkState.isConnected();

			boolean changed = false;

			if (activity.audioService != null) {
				boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// Off this playlist the empty item stands in as the current one, so no row matches
				// it.
				AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;

					String uri = item.uri;
					boolean isCurrent = item.matches(currentItem);

					// Items unknown to the cache skip these checks, though the current item still
					// gets its playing state below.
					if (activity.cacheService.contains(uri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.cached) {
							boolean exists = wifiConnected && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
									? new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()
									: false;
							if (!exists) {
								activity.cacheService.setCached(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean exists = wifiConnected && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
									? new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()
									: false;
							if (exists) activity.cacheService.setCached(uri, true);
							else activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							changed = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						if (isOnline && (cacheState == CacheItem.CacheState.QUEUED)) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.queueDownload(item.uri);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING)
								|| (cacheState == CacheItem.CacheState.STREAMING)) {
							// Stop the state of items that are no longer the current one
							if (!isSame || !isCurrent) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					if (isSame) {
						// Show the playing state of the current item regardless of cache state
						if (isCurrent) {
							AudioCacheService service = activity.cacheService;
							// Streaming takes precedence in naming the state; a stopped current
							// item is left unchanged.
							if (activity.audioService.isPlaying()) {
								service.setState(uri, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
								changed = true;
							} else if (activity.audioService.isPaused()) {
								service.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Player not bound, so only check the cached files
				int count = activity.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;

					if (activity.cacheService.contains(uri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.cached) {
							boolean exists = wifiConnected && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
									? new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()
									: false;
							if (!exists) {
								activity.cacheService.setCached(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean exists = wifiConnected && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
									? new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()
									: false;
							if (exists) activity.cacheService.setCached(uri, true);
							else activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		/**
		 * The list is redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected void onPostExecute(Object object) {
			Boolean result = (Boolean) object;
			if (!isCancelled() && result) {
				RecyclerView view = activity.recyclerView;
				if (view != null) {
					RecyclerView.Adapter adapter = view.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
