/*
 * Shows one radio playlist in a RecyclerView with play, pause, stop, previous and next controls,
 * and drives playback through a bound AudioService and a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or requested from Radio263540_PlaylistManager, whose
 * load and expand results come back as local broadcasts to PlaylistManagerReceiver; that receiver
 * swaps in the new list and hands it to the service through syncServicePlaylist. Service state
 * broadcasts go to AudioServiceReceiver, which updates the buttons, title, time text and a blinker
 * shown while paused. onStart binds both services and registers the receivers, and onStop undoes
 * each step and saves the list. Context menu groups lead to a track info dialog, sharing, cache
 * actions, and setting a ringtone after a write-settings step and a storage permission step.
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

public class Radio263540 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker serves every instance; isParentReachable is the only caller and
	 * always asks about "material".
	 */
	private static ParentChecker themeChecker = new ParentChecker();
	private static boolean sFirstRun = true;
	/**
	 * Starts at -1; onCreate replaces it with StationNames.getDefaultIndex while it is still -1.
	 * It is passed only to StationNames.getName for the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * Type code of a ringtone request waiting on a dialog, the settings screen or a permission
	 * result: 1, 2 or 3, or -1 when nothing is pending. It is also used as the permission request
	 * code.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist position paired with pendingRingtoneType. Both go back to -1 after every outcome:
	 * grant, denial, cancel or an unrelated request code.
	 */
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;
	/**
	 * Replaced by applyThemeColor, which onCreate calls, so this starting value only stays when no
	 * toolbar theme resolves.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called so onStart does not bind a second time before the connection
	 * arrives. onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Holds the return value of bindService, so it is already true before cacheConnection
	 * connects.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	/**
	 * The ringtone, notification and alarm flags start false, so those context menu entries are
	 * not offered and their groups are ignored unless a flag is changed. Sharing starts allowed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by the blinker on every tick to alternate the current time view between shown and
	 * hidden.
	 */
	private boolean titleVisible = false;
	/**
	 * Built when the activity is constructed, so posted runnables run on the main thread. Task
	 * callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * Scroll offset of the description in the track info dialog. onSaveInstanceState saves it and
	 * onPrepareDialog restores it.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2. They are filled before showDialog(2) and
	 * saved to the instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
	 * start the fetch, cleared when a result arrives, and parcelled into the instance state while
	 * set.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info task. Dialog 3's cancel listener cancels it only while it is non-null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because it may be written from a task's thread and read on the main thread. A live
	 * stream whose URI equals it is not fetched again: onPrepareDialog shows empty info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays can be expanded by the playlist manager. It controls saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks the first point where both the playlist and the service exist to play track 0.
	 * autoPlayTrack takes precedence over it.
	 */
	private boolean expandPending;
	private boolean retaining;
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on a
	 * fresh start, and onServiceConnected or refreshList plays it once and resets it.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Refresh item from the options menu. It is null while the menu is not built or when refresh
	 * is not offered.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that progress was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean progressActionPending;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when it is
	 * set.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is meant to be on screen. It is cleared by OK or cancel and saved to the
	 * instance state.
	 */
	boolean showingTrackInfo;
	private TrackInfoHolder dialogHandle;
	/**
	 * Receives the AudioService connection, adopts or supplies the playlist, and then carries out
	 * any pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() may give null, so the following steps check audioService before
			// using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes title, time and buttons first, so the UI reflects a playback that was
			// already running before this bind.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {

					// onStop stopped the blinker, so it is restarted here when the service is
					// still paused on this playlist.
					if (blinker != null) {
						blinker.start();
					}

				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// The service has no list, or an empty one: it gets this activity's list with auto
				// play off, without starting playback.
				if (serviceList == null ||  serviceList.size() == 0) {
					// Service doesn't have a playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// A requested track wins over expandPending. Both are cleared, so an auto play
				// happens at most once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					expandPending = false;
				}
				else if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Once the cache service is bound, this selects its cache file, merges this activity's own
	 * cache file into it, and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The switch comes first, so the merge goes into "audio_cache.dat" and not into
			// whatever cache was active before.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Radio263540_cache.dat");
			// The task starts only here because doInBackground does nothing unless
			// owner.cacheService is set.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Radio263540.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			dialogHandle = null;
		}
	};
	/**
	 * On each tick, sets the time view from titleVisible and then flips it. For example, false
	 * hides the view and becomes true, and the next tick shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		// Gives the seek listener the service only while it plays this activity's playlist;
		// otherwise it returns null.
		@Override
		AudioService getAudioService() {
			return isPlayingThisPlaylist() ? audioService : null;
		}
	};
	/**
	 * Copies the service position into the seek bar and time text, then reposts itself 1000 ms
	 * later only while the service reports isPlaying, so the chain ends by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means none is known; the bar still receives -1 and the text
					// shows "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Each receiver field is non-null only between onStart, which creates and registers it, and
	 * onStop, which unregisters it and sets it to null.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Reads the persisted repeat mode, OFF by default. valueOf throws IllegalArgumentException if
	 * the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Builds share text as "title (album, artist, year)", leaving out empty parts. For example,
	 * title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote items get their URI
	 * appended after a space. Without a title the URI alone is used. A non-empty result is wrapped
	 * in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				// The URI is added after any parenthesised details, so a remote item gives "Song
				// (A, 1999) " followed by its URI.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			}
			else {
				// With no title, the URI is used only when it is non-empty; otherwise the result
				// stays empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// An empty string is returned unwrapped, so callers can test its length and fall back to
		// the station name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the ringtone is
	 * set at once. If not, it shows a rationale dialog or asks directly, using the type code as
	 * the request code so onRequestPermissionsResult can map it back.
	 */
	private void requestStoragePermissionThenSet(int type, int position) {
		pendingRingtoneType = type;
		pendingItemIndex = position;
		int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Runs after the write-settings step, because both context menu callers and
		// onActivityResult reach here only once canWriteSettings is true.
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// User wants to continue
										String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
										// pendingRingtoneType still holds the type here, so the
										// request code matches the direct request in the else
										// branch.
										ActivityCompat.requestPermissions(Radio263540.this, permissions, pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// User does not want to continue
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;

									// Any other button value is treated like Cancel and drops the
									// pending request.
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Maps code 1 to ringtone, 2 to notification and 3 to alarm; any other code sets
			// nothing but still clears the pending state.
			switch (type) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing a maximum age in
	 * milliseconds. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.action.LOAD",
				null, this, Radio263540_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
				"Radio263540_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Drops the task reference, so a later cancel of dialog 3 no longer calls cancel on it.
	 */
	void hideTrackInfoProgress() {
		trackInfoTask = null;
	}

	void resetTrackInfoState() {
		gettingTrackItem = null;
	}

	/**
	 * Resets the description scroll so the next info dialog opens at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * May be called off the main thread: it clears the fetch state at once and posts the dialog
	 * work to the handler. Artist, album and year are set empty, so onPrepareDialog hides those
	 * rows.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is removed, not only dismissed, so the next showDialog(3) builds a
					// new progress dialog through onCreateDialog.
					removeDialog(3);
					String shoutcast = "";
					// StreamInfo.empty() is compared by identity, so only that exact object counts
					// as "no info".
					if (info != null && info != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						// With a song title, the station title and song title are joined by two
						// line separators, for example "Radio X", a blank line, then "Tune";
						// otherwise the item title stands alone.
						trackInfoTitle =
								info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
						// Any non-zero status selects the online string.
						String onlineStatus = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						int ci = info.currentListeners;
						int maxCi = info.uniqueListeners;
						shoutcast = onlineStatus + separator
								+ getString(R.string.metadata_current_listeners, ci, maxCi) + separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields above must be set before this call, because onPrepareDialog reads
					// them to fill the dialog's views.
					showDialog(2);

					String streamUrl = item.uri;

					isNewHtml(streamUrl);
				}
			});
		}
	}

	/**
	 * Applies the mode both to the activity's list and to the service's list, which may be a
	 * different object. It persists PLAYLIST_MODE with a synchronous commit and shows a toast only
	 * for a non-empty message, so the menu paths pass null to stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}

		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the service's mode through setRepeatMode, but the activity's list through its field,
	 * then persists REPEAT_MODE the same way as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}

		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button value. Back or a
	 * touch outside reaches the cancel listener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Play and pause take each other's place. A playing flag counts only when the service plays
	 * this playlist, so playback of another list still shows the play button here.
	 */
	private void updateControls(boolean playing) {
		final boolean reallyPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (reallyPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (reallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null gives false. A URI equal to lastBadHtml also gives false, so the caller skips the
	 * network fetch.
	 */
	private boolean isNewHtml(String streamUrl) {
		return streamUrl != null && !streamUrl.equals(lastBadHtml);
	}

	/**
	 * A cache entry counts as on disk only when the cache service, the file name and the resolved
	 * file all exist. CacheSyncTask calls this from its background thread.
	 */
	private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Stores the request and offers to open the system write-settings screen for this package with
	 * request code 50. onActivityResult picks the request up again from there.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingItemIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// User wants to continue
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// User does not want to continue
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;

							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * A single Toast is reused, so rapid messages replace the text on screen instead of queueing
	 * one toast after another.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * -1 asks for the toolbar theme's text color; any other value is used as it is. The secondary
	 * color starts as the primary and becomes the theme accent when the theme resolves. If the
	 * theme id is 0 and -1 is passed, the earlier primary color stays.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		// Only the play, pause and stop images, the title and the time text are tinted; the
		// previous and next buttons are left as they are.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in this order, that storage is mounted, a playlist exists, the position gives an
	 * item, the item is not a live stream, and, for a ringtone only, that the device has
	 * telephony. The first failed check shows a long toast; otherwise SetRingtoneService gets the
	 * item, folder and type.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (!selectedItem.type.isLiveStream()) {
						// Notification and alarm sounds skip the telephony check.
						if (type != RingtoneManager.TYPE_RINGTONE || isTelephonyAvailable()) {
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setIntent);
						} else {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					} else {
						String typeName = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// getRingtoneTypeName throws for any type other than the three RingtoneManager
			// constants, which are the only values passed in this activity.
			String typeName = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and kept, so the call does nothing harmful before the controls
	 * are inflated.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity's cursor, gives the whole list to the service and sends a PLAY intent
	 * with the track index. Nothing happens without a service or an adapter item at that position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Cleared so updatePlaybackUi, which sets the title only when this view is null,
				// fetches the new track's text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					// When not bound, this binds with the same play intent; onServiceConnected
					// then refreshes the UI.
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Keeps the text in statusText even when the view is missing, so the instance state and the
	 * Stopped logic still see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string resource and throws for any other value.
	 */
	private String getRingtoneTypeName(int type) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio263540_activity_title);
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
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Puts an empty automatic playlist, named and owned like the one onCreate builds, into the
	 * manager, then asks it to expand the resource arrays and save the result. Progress stays on
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio263540_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio263540/radio_playlist_80";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// The shuffle mode comes from getPlaylistMode, so a saved preference carries over into the
		// expanded list.
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio263540_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio263540_track_files);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio263540_track_titles);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio263540_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio263540_track_types);
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
				"Radio263540_playlist.json");
		expandIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshing();
	}

	/**
	 * Creates the adapter once, with the activity as context and as both listeners, and afterwards
	 * only swaps its playlist. It then restores the scroll and, when a service is present, carries
	 * out a pending auto play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio263540));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(serviceList);
				// Reads as isStopped or (isPaused and another list). Paused on this same list
				// therefore keeps the pause, while paused on another list starts this one.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				expandPending = false;
			}
			else if (expandPending) {
				Playlist serviceList = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(serviceList);
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				expandPending = false;

			}
		}
	}

	/**
	 * One preference file is shared by the shuffle and repeat modes. The scroll state uses
	 * getPreferences, the activity's own file, instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws for a stored name that is not a constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String saved = getPrefs().getString("PLAYLIST_MODE", null);
		if (saved != null) {
			mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * With nothing saved, it scrolls to position 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null) {
			int previousIndex = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(previousIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's playback state and current index, in the activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putInt("listIndex", index);
					if (playlist != null) {
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and isSamePlaylist accepts the
	 * service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null) {
			if (playlist != null) {
				return playlist.isSamePlaylist(audioService.getPlaylist());
			}
			return false;
		}
		return false;
	}

	/**
	 * Below Android M no runtime grant is needed, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE makes this false.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * When the refresh item exists, its action view is expanded now. Otherwise the flag is left
	 * for onCreateOptionsMenu, which calls this again once the item exists.
	 */
	private void startRefreshing() {
		boolean skipSet = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			skipSet = true;
		}
		progressActionPending = !skipSet;
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActionPending = false;
	}

	/**
	 * Acts only while the service plays this playlist. It sets time and buttons, and starts one
	 * progressUpdater chain after removing any earlier one, so only one chain runs at a time.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					// The title is taken from the service only when the view reference was
					// cleared, as playTrack and onStop do.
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
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			updateControls(playing);
		}
	}

	/**
	 * Makes the activity's list the manager's current playlist, then asks the manager to write it
	 * to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.action.SAVE",
				null, this, Radio263540_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME",
				"Radio263540_playlist.json");
		Radio263540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the newly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A null list or no service leaves the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service's list does not match the activity's old list and is not the
				// same playlist as the new one, the service keeps its own list.
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when its item is the one the service is
					// playing. Otherwise the playing item is looked up in the new list, first as
					// an item and then by URI.
					int index = serviceList.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's own current
					// index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied even when no index was carried over, so the list
				// shows the real playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio263540");

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position,
							Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (isTelephonyAvailable()) {
						menu.add(1, position,
								Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(2, position,
							Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position,
							Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position,
							Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestStoragePermissionThenSet(pendingRingtoneType, pendingItemIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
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
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio263540");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads getPlaylistMode, so it flips the persisted mode and not only
				// the playlist's own field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// A null list or a null mode counts as OFF, so the cycle runs OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position != View.NO_ID) {
			final int group = item.getGroupId();
			boolean haveIntent;
			switch (group) {
				case 6:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							gettingTrackItem = selectedItem;
							// Showing dialog 3 makes onPrepareDialog start the fetch for
							// gettingTrackItem.
							showDialog(3);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(
									3,
									position);
						}
						else {
							requestWriteSettingsPermission(
									3,
									position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(
									2,
									position);
						}
						else {
							requestWriteSettingsPermission(
									2,
									position);
						}
					}
					break;
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(
									1,
									position);
						}
						else {
							requestWriteSettingsPermission(
									1,
									position);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String nowPlaying = getNowPlayingText(selectedItem);
								// With no title or URI, the share text falls back to the station
								// name from StationNames.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											StationNames.getName(this, defaultColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								String message = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
						else {
							String message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Download, then play. A PLAY intent for this position and playlist is wrapped in
				// a PendingIntent, with a further PendingIntent that reloads the playlist file.
				// Each gets a new code from RequestCodes.next, so the two do not replace each
				// other. The pair goes to the bound cache service, or to a started one.
				case 11:
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable()
								&& !selectedItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist p = playlist;
							String name = selectedItem.title;
							Intent playIntent =
									new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
											null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
							if (p != null) {
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
									Radio263540_PlaylistManager.getPrefix());
							if (name != null && !name.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", name);
							}
							Intent loadIntent = Radio263540_PlaylistManager.newLoadIntent(this, "Radio263540_playlist.json");
							int loadRequestId = RequestCodes.next();
							PendingIntent
									pendingLoadIntent = PendingIntent.getService(this,
									loadRequestId, loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this,
									requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(selectedItem.uri, false, true, pendingIntent);
								}
								else {
									Intent startIntent = new Intent(
											"com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
											selectedItem.uri);
									startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
									startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(startIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio263540");
							}
							else {
								String message = getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Queues a download without autoplay, directly when the cache service is bound and
				// through a DOWNLOAD intent otherwise.
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable()
								&& !selectedItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent startIntent = new Intent(
										"com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
										selectedItem.uri);
								startIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
								startService(startIntent);
							} else {
								cacheService.queueDownload(selectedItem.uri);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; otherwise nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio263540");
					break;
				case 16:
					// Pausing works only when this row is the current track of the list the
					// service is playing.
					if (audioService != null && playlist != null) {
						Playlist serviceList = audioService.getPlaylist();
						boolean canPause = playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(position);
						if (canPause) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						Playlist serviceList = audioService.getPlaylist();
						boolean canStop = playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(position);
						if (canStop) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					// Resets saved progress to 0. If the row is the track playing now, playback
					// stops as well. The rows are redrawn only when something changed.
					haveIntent = false;
					if (audioService != null && playlist != null) {
						Playlist serviceList = audioService.getPlaylist();
						boolean playlistActive = playlist.isSamePlaylist(serviceList);
						boolean canReset = playlistActive && playlist.isCurrentIndex(position);
						if (canReset) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								String uri = playlist.getUri(position);
								cacheService.setProgress(uri, 0);
							}
							haveIntent = true;
						}
						else if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.setProgress(uri, 0);
							haveIntent = true;
						}
						if (haveIntent) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deletes the cached file, directly when the cache service is bound and
					// through a DELETE intent otherwise.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (cacheService == null) {
								Intent startIntent = new Intent(
										"com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI",
										selectedItem.uri);
								startService(startIntent);
							} else {
								cacheService.delete(selectedItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio263540_activity_title);
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			// The stub is hidden when inflation returns no view.
			if (musicControlsStub.inflate() == null) {
				// Hide if not used
				musicControlsStub.setVisibility(View.GONE);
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
		SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
		if (seekBarView != null) {
			seekBarView.setOnSeekBarChangeListener(seekListener);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = StationNames.getDefaultIndex(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the info dialog was showing or a fetch was still in
		// progress at save time.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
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
			progressActionPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The auto play extra is read only on a fresh start, so a recreation does not start
			// the track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		expandPending = false;

		// Load the playlist

		if (!Radio263540_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio263540_track_types,
					R.array.Radio263540_track_files);
			// Expandable lists load asynchronously. The maximum age is 86400000 ms, which is 24
			// hours, or 0 while track info is being restored.
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A list that cannot be expanded is built here from the four resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.name = "Radio263540/radio_playlist_80";
				builder = builder.addTracks(
						this,
						R.array.Radio263540_track_files,
						R.array.Radio263540_track_titles,
						R.array.Radio263540_track_descriptions,
						R.array.Radio263540_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();
				refreshList();
			}
		} else {
			// The manager is busy: on a fresh start the expandable flag is worked out here, and
			// progress is shown only while the manager is expanding.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio263540_track_types,
						R.array.Radio263540_track_files);
			}
			if (Radio263540_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 selects the toolbar theme's text color; onToolbarSwatchReady may recolor the controls
		// later.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				result = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Without a running task, cancelling just closes the dialog, and
						// gettingTrackItem stays as it was.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending) {
				startRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean processed;
		switch (id) {
			case R.id.goto_current_track:
				String msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return true;
			case R.id.refresh:
				processed = true;
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio263540");
				break;
			case R.id.share:
				processed = true;
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 &&
							!currentTrack.equals(getString(R.string.no_track))) {
						nowPlaying =
								getString(R.string.listening_to, currentTrack);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(selectedItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							StationNames.getName(this, defaultColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				else {
					processed = false;
				}
				break;
			default:
				processed = false;
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved on each pause, so refreshList can return to it.
		saveListState();

		retaining = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitleTextView != null) {
						// An empty title shows the track_has_no_title string.
						String text =
								(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
										trackInfoTitle : getString(R.string.track_has_no_title);
						trackTitleTextView.setText(text);
					}
					int visibility;
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(visibility);
						}
					}
					else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setVisibility(visibility);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(visibility);
						}
					}
					else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setVisibility(visibility);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(visibility);
						}
					}
					else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setVisibility(visibility);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(visibility);
						}
					}
					else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setVisibility(visibility);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						visibility = View.VISIBLE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(visibility);
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Posted so the scroll runs after the dialog has laid out the new
								// text.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						visibility = View.GONE;
						if (heading != null) {
							heading.setVisibility(visibility);
						}
						if (line != null) {
							line.setVisibility(visibility);
						}
						if (tv != null) {
							tv.setVisibility(visibility);
						}
					}
				}
				break;
			case 3:
				final AudioItem gettingItem = gettingTrackItem;
				if (gettingItem != null) {
					// Live streams are fetched with StreamInfoTask unless their URI matches
					// lastBadHtml, in which case empty info is shown at once.
					if (gettingItem.type.isLiveStream()) {
						String streamUrl = gettingItem.uri;
						if (isNewHtml(streamUrl)) {
							gettingTrackItem = gettingItem;
							StreamInfoTask.DownloadListener
									callback = new Radio263540DownloadListener(this, gettingItem);

							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(gettingItem.uri);
						}
						else {
							showTrackInfo(gettingItem, StreamInfo.empty());
						}
					}
					else {
						gettingTrackItem = gettingItem;
						TrackInfoCallback
								callback = new Radio263540TrackInfoCallback(this, gettingItem);

						// Asset items are read through AssetInfoTask from an asset file
						// descriptor; any other item goes to RemoteTrackInfoTask by URI.
						if (gettingItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String streamUrl = gettingItem.uri;
								// The asset path is the folder, a slash and the URI, for example
								// "audio" and "a.mp3" give "audio/a.mp3". An empty folder uses the
								// URI alone, and with no playlist the default audio folder is
								// used.
								String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
								String file = streamUrl;
								if (folder != null && !"".equals(folder)) {
									file = folder + "/" + streamUrl;
								}
								task.execute(getAssets().openFd(file));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = gettingItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = gettingItem.description;
											showingTrackInfo = true;
											removeDialog(2);
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(gettingItem.uri);
						}
					}
				}
				else {
					// No item to fetch: removing dialog 3 is posted, so it runs after this prepare
					// call returns.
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
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio263540_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev513556.app519050.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio263540_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onServiceConnected starts the blinker again after the next bind if playback is still
		// paused.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			// The blinker may have left the time view hidden, so it is made visible again.
			currentTimeView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service plays this playlist. State changes set the
		 * title, buttons, seek bar, time and blinker: Paused starts the blinker, and the other
		 * states stop it and keep the time visible. The rows are then redrawn.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (playingThisPlaylist) {
				if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
					String state_string = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
					intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
					// valueOf requires the state extra to name a PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControls(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							{
								updatePlaybackUi();
								updateControls(true);
								if (blinker != null && currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updateControls(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updateControls(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// After a stop, a real title is blanked, but the no_track text stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
					// A missing position extra counts as 0.
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra(
								"com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track. While stopped, a new text is replaced by an
					// empty one when a real title is on screen, so a stopped player does not show
					// a fresh track name.
					String text = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {

				}
				else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED swap in the manager's playlist with the persisted repeat and shuffle
		 * modes, sync it into the service and redraw. NOT_LOADED starts an expansion. An ERROR
		 * with status ERROR_EXPANDING stops the progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out against the old activity list, before playlist is replaced below. It
				// can be true only when audioService is non-null, so the later setPlaylist call
				// has a service.
				boolean playlistMerged = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						playlistMerged = true;
					}
				}
				// A loaded list takes the saved repeat mode, else OFF, and the activity's shuffle
				// mode, so values stored in the file are ignored.
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getPlaylistMode();
				Playlist merge = Radio263540_PlaylistManager.getCurrentPlaylist();
				if (merge != null) {
					playlist = merge;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// Writes the loaded list back with the modes applied above.
					savePlaylist();
					if (playlistMerged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				boolean playlistMerged = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						playlistMerged = true;
					}
				}
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getPlaylistMode();
				Playlist merge = Radio263540_PlaylistManager.getCurrentPlaylist();
				if (merge != null) {
					playlist = merge;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playlistMerged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress stops even when the manager returned no playlist.
				stopRefreshing();
			}
			else if ("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			}
			else if ("com.mivorio.dev513556.app519050.Radio263540.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs through the owner's playlist in the background, checks each cache entry against the
		 * files on disk and the service's playback, and returns whether any entry changed. owner
		 * must be set before execute, and the owner's fields are read from this background thread.
		 */
		Radio263540 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			Playlist ownerPlaylist = owner.playlist;
			final AudioCacheService ownerCache = owner.cacheService;
			boolean changed = false;
			if (ownerPlaylist != null && ownerCache != null) {
				// Wi-Fi state is read once for the whole pass.
				boolean wifi = NetworkState.isWifi();
				final AudioService service = owner.audioService;
				if (service != null) {
					boolean serviceIsPlayingThisPlaylist = ownerPlaylist.isSamePlaylist(service.getPlaylist());
					// For another list, AudioItem.empty() takes the place of the current item.
					AudioItem playingItem = serviceIsPlayingThisPlaylist
							? service.getCurrentItem() : AudioItem.empty();
					int count = ownerPlaylist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked before each item, so onStop's cancel ends the
						// pass early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = ownerPlaylist.getItem(i);
						if (item != null) {
							String streamUrl = item.uri;
							boolean playingAudio = item.matches(playingItem);
							if (ownerCache.contains(streamUrl)) {
								CacheItem cacheItem = ownerCache.getCacheItem(streamUrl);
								if (cacheItem.cached) {
									// A cached entry counts as present when its file exists;
									// otherwise the cached flag is cleared.
									boolean downloaded = owner.cachedFileExists(ownerCache, cacheItem.fileName);
									if (!downloaded) {
										ownerCache.setCached(streamUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = owner.cachedFileExists(ownerCache, cacheItem.fileName);
									if (downloaded) {
										ownerCache.setCached(streamUrl, true);
									} else {
										ownerCache.setState(streamUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state comes from the snapshot read above, so a setState made
								// earlier in this step is not seen here.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are queued again only on Wi-Fi, and only for
								// downloadable items that are not live streams.
								if (wifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											ownerCache.queueDownload(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!serviceIsPlayingThisPlaylist || !playingAudio) {
										ownerCache.setState(streamUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's state follows the service even without a cache
							// entry: STREAMING or PLAYING while playing, PAUSED when paused.
							if (serviceIsPlayingThisPlaylist && playingAudio) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										ownerCache.setState(streamUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										ownerCache.setState(streamUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (service.isPaused()) {
									ownerCache.setState(streamUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the disk check runs; no playback state is changed.
					int count = ownerPlaylist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = ownerPlaylist.getItem(i);
						if (item != null) {
							String streamUrl = item.uri;
							if (ownerCache.contains(streamUrl)) {
								CacheItem cacheItem = ownerCache.getCacheItem(streamUrl);
								if (cacheItem.cached) {
									boolean downloaded = owner.cachedFileExists(ownerCache, cacheItem.fileName);
									if (!downloaded) {
										ownerCache.setCached(streamUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloaded = owner.cachedFileExists(ownerCache, cacheItem.fileName);
									if (downloaded) {
										ownerCache.setCached(streamUrl, true);
									} else {
										ownerCache.setState(streamUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService cache = owner.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
			}
		}
	}
}
