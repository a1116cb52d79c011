/*
 * Runs a radio playlist screen. It gets a playlist either from the playlist manager service or
 * built directly from resource arrays, shows it in a RecyclerView, and sends play, pause, stop,
 * seek and track changes to a bound AudioService as start intents. State comes back as local
 * broadcasts. AudioServiceReceiver turns them into button, seek bar, clock and title updates, and
 * PlaylistManagerReceiver swaps in loaded or expanded playlists and syncs them into the player.
 * The service bindings, receivers and progress ticks are set up in onStart and torn down in
 * onStop, so any code touching audioService or audioCacheService must allow for null. Per-row
 * context actions lead to track info dialogs filled by background tasks, share intents, cache
 * downloads and a settings-then-storage permission chain for ringtones.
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

public class Shoutcastradio_1608587098_e4e4318c3e extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids of the two managed dialogs built in onCreateDialog. Preparing the GETTING_TRACK_INFO
	 * progress dialog starts the fetch for pendingItem, and its callbacks then replace it with the
	 * TRACK_INFO dialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * One instance is shared by every activity of this class; isParentReachable asks it with the
	 * key "material".
	 */
	static private ParentChecker parentLookup = new ParentChecker();

    private static boolean firstRun = true;

	private CacheSyncTask cacheTask;
	/**
	 * -1 means not chosen yet. onCreate replaces it with StationNames.getDefaultIndex, and both
	 * share paths pass it to StationNames.getName when they have no track text to offer.
	 */
	int themeColor = -1;
	/**
	 * These two fields carry a ringtone request across the write-settings screen and the
	 * permission dialog. pendingAction holds 1, 2 or 3 (ringtone, notification, alarm, the same
	 * numbers as the context menu groups and permission request codes), and pendingRingtoneType
	 * holds the list position despite its name; -1 in either means nothing is pending.
	 */
	private int pendingAction = -1;
	private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and reused afterwards, so a new message replaces the text
	 * of the same toast.
	 */
	private Toast toast = null;

	// Playlist Manager
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The playlist this screen shows. After onServiceConnected or a matching load it can be the
	 * very object the service holds, so field writes such as shuffleMode reach the player
	 * directly.
	 */
	private Playlist playlist;
	/**
	 * When true and no autoPlayTrack is waiting, refreshPlaylistView or onServiceConnected starts
	 * track 0 once both the playlist and the service exist; each of them clears it after acting.
	 */
	private boolean pendingRefresh;

	// Ringtones
	private boolean ringtoneEnabled = false;
	/**
	 * These flags gate both the context menu rows and their handlers in onContextItemSelected; the
	 * ringtone row also needs hasTelephony.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private TrackInfoHolder loader;

	// Interface items
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the refresh action was asked to expand before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found, and it is kept across recreation.
	 */
	private boolean startProgressOnReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean retainingInstance;
	private int secondaryColor;
	/**
	 * Semi-transparent white until applyToolbarTheme reads a color from the toolbar theme or the
	 * swatch callback.
	 */
	private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

	// Service
	private boolean serviceBound = false;
	/**
	 * True between a bindService call and onServiceConnected, so onStart does not bind twice.
	 * onStop unbinds when either this or serviceBound is set, because a bind that has not
	 * connected yet must still be released.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Player Controls
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	/**
	 * Flipped on every blinker tick. Despite its name it drives the visibility of the current-time
	 * view, not the title.
	 */
	private boolean titleVisible = false;

	/**
	 * Created with the activity, so it posts to the main thread; showTrackInfo and the dialog
	 * fallbacks use it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 for none. Whichever of
	 * refreshPlaylistView and onServiceConnected first sees both the playlist and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Track Info Dialog
	boolean showingTrackInfo;
	/**
	 * Contents of the track info dialog. They are filled before showDialog, read by
	 * onPrepareDialog, and saved in onSaveInstanceState so a recreated activity can redraw the
	 * dialog; a null or empty string hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view. It is reset to 0 for each new info, restored
	 * through a posted scrollTo, and saved only while the dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It must be set before
	 * showDialog(GETTING_TRACK_INFO_DIALOG_ID), because onPrepareDialog reads it to pick and start
	 * the task. Being saved means a recreated activity fetches the info again.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it; it is cleared as soon as a result arrives.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * Page text kept from a failed stream info fetch (error codes -3 and -1). isNewBadHtml
	 * compares an item URI against it before deciding to fetch, and onSaveInstanceState stores it
	 * under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Builds share text for one item. Example: title "Song", album "Hits", year "1999" give "Song
	 * (Hits, 1999)"; a remote item then adds a space and its URI. With no title the URI alone is
	 * used, and a null item gives an empty name. A non-empty result is wrapped in
	 * R.string.listening_to; an empty one is returned as it is.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String compoundTitle = item != null ? item.title : null;
		if (compoundTitle == null || compoundTitle.length() == 0) {
			compoundTitle = item != null ? item.uri : null;
			if (compoundTitle != null && compoundTitle.length() > 0) {
				compoundTitle = item.uri;
			}
			else {
				compoundTitle = "";
			}
		}
		else {
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			// Example: title "Song", no album, artist "A", year "2001" give "Song (A, 2001)". With
			// only a year the result is "Song (2001)", and with none of the three no brackets are
			// added at all.
			if (haveAlbum || haveArtist || haveYear) {
				compoundTitle += " (";
				if (haveAlbum) {
					compoundTitle += album;
					if (haveArtist) {
						compoundTitle += ", " + artist;
					}
					if (haveYear) {
						compoundTitle += ", " + year;
					}
				}
				else if (haveArtist) {
					compoundTitle += artist;
					if (haveYear) {
						compoundTitle += ", " + year;
					}
				}
				else if (haveYear) {
					compoundTitle += year;
				}
				compoundTitle += ")";
			}
			if (item.isRemote()) {
				if (compoundTitle.length() > 0) {
					compoundTitle += " ";
				}
				compoundTitle += item.uri;
			}
		}
		return compoundTitle.length() > 0 ? getString(R.string.listening_to, compoundTitle) : "";
	}

	/**
	 * The binder from AudioService carries a reference to the service itself. Binding is started
	 * from onStart, and from playTrackAt when nothing is bound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The reference can come back empty, which is why the block below checks audioService
			// for null before using it.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			bindRequested = false;

			// The controls are synced with the service first. The reconciliation below may then
			// replace this screen's playlist with the service's own object.
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

				// playlist might have been updated if we did it before the service was bound
				if (playlist != null && audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() != 0) {
						// For the same playlist, the service's copy is adopted so both sides share
						// one object and its current index, and the adapter is pointed at it too.
						if (playlist.isSamePlaylist(svcPlaylist)) {
							playlist = svcPlaylist;
							audioService.playerType = 3;
                            audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(svcPlaylist);
							}
						}
					} else {
						// service is not playing anything. set it up with our playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                        audioService.setAutoPlay(false);
					}

					// if we were waiting for the service to bind so we could update the UI
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					} else if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// Order matters: switchCache selects "audio_cache.dat" before this screen's own cache
			// file is passed to mergeCache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Shoutcastradio_1608587098_e4e4318c3e_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// The loader is dropped along with the cache service, so nothing keeps using it after
			// the connection is lost.
			cacheBound = false;
			loader = null;
		}
	};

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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

		@Override
        public void onReceive(Context context, Intent intent)
        {
        }

	}

	/**
	 * Passes StreamInfoTask results back to the activity. Success goes to showTrackInfo, which
	 * posts the dialog change to the handler.
	 */
	final class StreamInfoCallback implements StreamInfoTask.DownloadListener {

		private final Shoutcastradio_1608587098_e4e4318c3e activity;
		private final AudioItem item;

		StreamInfoCallback(Shoutcastradio_1608587098_e4e4318c3e activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamInfo(StreamInfo info) {
			activity.showTrackInfo(item, info);
		}

		@Override
		public void onError(String html, int code) {
			// The page is kept only for codes -3 and -1, as Shoutcastradio_1608587098_e4e4318c3e_DownloadListener does.
			if (code == -3 || code == -1) {
				activity.lastBadHtml = html;
			}
		}
	}

	/**
	 * Receives tag results from the AssetInfoTask or RemoteTrackInfoTask started in
	 * onPrepareDialog.
	 */
	final class TrackInfoCallback implements com.mivorio.dev513556.app519050.TrackInfoCallback {

		private final Shoutcastradio_1608587098_e4e4318c3e activity;
		private final AudioItem item;

		TrackInfoCallback(Shoutcastradio_1608587098_e4e4318c3e activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			// The fetch state is cleared first so onSaveInstanceState stops saving a fetch in
			// progress; then the progress dialog is swapped for the info dialog.
			activity.trackInfoTaskRef = null;
			activity.pendingItem = null;
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

			// The title and description come from the playlist item; artist, album and year are
			// used as read, blank when the file could not be read.
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = info != null ? info.artist : "";
			activity.trackInfoAlbum = info != null ? info.album : "";
			activity.trackInfoYear = info != null ? info.year : "";
			activity.trackInfoDescription = item.description;
			// A file has no stream statistics, so the stream section stays hidden for it.
			activity.trackInfoShoutcast = "";
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(TRACK_INFO_DIALOG_ID);
		}
	}

	// Shows the basic track info when the asset could not be opened
	final class TrackInfoFallback implements Runnable {

		private final Shoutcastradio_1608587098_e4e4318c3e activity;
		private final AudioItem item;

		TrackInfoFallback(Shoutcastradio_1608587098_e4e4318c3e activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// StreamInfo.empty() makes showTrackInfo fill only the item's title and description.
			activity.showTrackInfo(item, StreamInfo.empty());
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item, so the dialog is removed
	 * after onPrepareDialog returns instead of spinning with nothing to fetch.
	 */
	final class ClearPendingRunnable implements Runnable {

		private final Shoutcastradio_1608587098_e4e4318c3e activity;

		ClearPendingRunnable(Shoutcastradio_1608587098_e4e4318c3e activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
		}
	}


	/**
	 * Registered on the local broadcast manager in onStart and unregistered in onStop. It maps
	 * AudioService broadcasts onto this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped while the service plays another playlist, so these controls
			// follow only this screen's playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws if the STATE extra is missing or is not the name of a
				// PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				switch (state) {
					case Preparing:
					case Playing:
						// Preparing shows the new title and resets the seek bar and clock to 0:00.
						// Playing re-reads the position through updatePlaybackUi, which also
						// restarts the once-a-second progressUpdater.
						if (state == AudioService.PlaybackState.Preparing) {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								// After stopping the blinker the clock is forced visible, because
								// a tick may have left it hidden.
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						}
						else {
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}                   break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// seekBar is looked up again here because onStop sets the field to null.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

				}
				// The rows are redrawn after every state change, whichever state came in.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing extra reads as 0. The clock is updated whether or not a seek bar
				// exists.
				int seekPosition = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title is not already no_track, matching what the Stopped case
				// leaves on screen.
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						titleText = "";
					}
				}
				setTrackTitle(titleText);
			} else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
				 // The error text replaces the track title; a broadcast without a message changes
				 // nothing.
				 String errorMessage = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
				 if (errorMessage != null) {
					 setTrackTitle(errorMessage);
				 }
			}
		}
	}

	/**
	 * Handles the playlist manager service's results for this screen. Loaded and expanded
	 * playlists replace the shown one and are synced into the player, a failed load falls back to
	 * expanding from resources, and an expansion error stops the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {

		@Override
		public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
			if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced. The service is handed the new list only
				// if it holds no playlist or holds the one this screen showed until now.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat and shuffle come from the saved preferences, so a reloaded list keeps the
				// user's modes. A stored repeat name that is not a RepeatMode makes valueOf throw.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

                    // The loaded list, now carrying the current modes, is written back to the
                    // manager's file.
                    savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
				}
			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// On PLAYLIST_NOT_LOADED the playlist is expanded from the resource arrays
				// instead, which also expands the refresh action.
				expandPlaylist();
			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh action collapses whether or not the manager returned a playlist.
				disableRefreshAction();
			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING changes the screen. A status string that is not a
					// PlaylistStatus name makes valueOf throw.
					PlaylistStatus curStatus = PlaylistStatus.valueOf(status);
					switch (curStatus) {
						case ERROR_EXPANDING:
							disableRefreshAction();
							break;
					}
				}
			}
		}
	}

	// Hands the loaded playlist to the player service, keeping the current track where possible
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Both shown callers assign playlist before calling, so playlist and loadedPlaylist are
		// the same object here. Nothing happens without a bound service.
		if (audioService != null && loadedPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the queues differ but the service still holds the same playlist, the
				// service's current track is located in the loaded list. The service's own index
				// is kept if its item still matches the item it is playing; otherwise the item is
				// searched for by identity, then by URI.
				if (!svcPlaylist.matches(playlist)) {
					// if queue different keep old one
					if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					// Example: the service is at index 4 but index 4 no longer holds its current
					// item. The item is found at 6 in the loaded list, so the loaded list is set
					// to 6; if it is not found, the loaded list keeps its own index.
					int trackIndex = svcPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// attempt to find the current track in the loaded playlist
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = loadedPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								// otherwise try to find the track by its URI
								trackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes the service's playback state, which saveListState later
				// stores.
				loadedPlaylist.playbackState = audioService.getState();
			}

			// Reached unless the service holds a different playlist, including when it held none;
			// in that case the loaded list becomes the service's list.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	// Ringtones
	private boolean canWriteSettings() {
		// Before Android M (API 23) writing system settings needed no runtime grant, so only newer
		// versions are checked with Settings.System.canWrite.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	// Returns true unless the device reports that it has no phone radio.
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu already exists. Otherwise the request
	 * is stored in startProgressOnReady, and onCreateOptionsMenu replays it once refreshItem is
	 * found.
	 */
	private void enableRefreshAction() {
		boolean queueIt = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			queueIt = false;
		}
		startProgressOnReady = queueIt;
	}

	/**
	 * Also drops any queued request, so a later onCreateOptionsMenu will not expand the action
	 * view again.
	 */
	private void disableRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressOnReady = false;
	}

	 /**
	  * Brings the clock and play/pause buttons in line with the service, but only while the
	  * service plays this screen's playlist; without a service it returns at once.
	  */
	 private void updatePlaybackUi() {

		 if (audioService == null) {
			 return;
		 }
		 boolean isPlaying = isPlayingThisPlaylist();
		 if (isPlaying) {
			 if (audioService.hasCurrentTrack()) {
				 // The title is set only while no title view is cached. playTrackAt and onStop
				 // clear the cache, so a new track or a restart gets its title here.
				 if (trackTitleView == null) {
					 setTrackTitle(audioService.getNowPlayingText());
				 }

				 int progress = audioService.getPosition();
				 String text;
				 // getPosition returns -1 when there is no position, and that shows as 0:00.
				 if (progress != -1) {
					 text = TimeFormatter.format(progress);
				 }
				 else {
					 text = "0:00";
				 }
				 setCurrentTimeText(text);

				 if (audioService.isPlaying()) {
					 if (currentTimeView != null) {
						 // The pending updater is removed before posting, so repeated calls leave
						 // exactly one tick queued.
						 currentTimeView.removeCallbacks(progressUpdater);
						 currentTimeView.postDelayed(progressUpdater, 1000);
					 }
				 }
			 }
			 else {
				 setCurrentTimeText("0:00");
			 }

			updatePlayPauseButtons(audioService.isPlaying());

		 }
	 }

	 /**
	  * Needs both a service and a playlist, and isSamePlaylist must accept the service's playlist.
	  * This is the gate used throughout for control updates and for prev, next and seeking.
	  */
	 private boolean isPlayingThisPlaylist() {
		 return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	 }

	/**
	 * Shows one of play and pause. A service that is playing another playlist still leaves the
	 * play button visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			 pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		 }
	}

	/**
	 * Returns false for a null URI or one equal to lastBadHtml. onPrepareDialog starts a stream
	 * info fetch only when this is true, and otherwise shows the empty info at once.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

    /**
     * Private preference file under the AudioActivity name, holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * Resolution order: the saved PLAYLIST_MODE first, then this playlist's mode, then the
	 * service's, then SEQUENTIAL. Example: nothing saved and no playlist yet, with a bound service
	 * in SHUFFLE, gives SHUFFLE. A stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null) {
			mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
				 mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
			 }
		 }
		 return mode;
	 }

    /**
     * Writes the mode into this playlist and into the service's playlist, which are often the same
     * object. It then commits it to preferences so the next getShuffleMode reads it, and toasts
     * only non-empty text. mode must not be null, because name() is called on it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	/**
	 * Unlike shuffle, repeat reaches the player through audioService.setRepeatMode rather than the
	 * service's playlist field. It is then stored under REPEAT_MODE, where PlaylistManagerReceiver
	 * reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible to mark a paused state.
	 * It is started on Paused and after a bind to a paused service, and stopped on Preparing,
	 * Playing and Stopped, in onStop and in onDestroy.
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

	// Used for updating the seek bar as we play the media file
	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
	    // Returns null unless the service plays this screen's playlist, so a seek here cannot move
	    // another playlist's track.
	    @Override
	    AudioService getAudioService() {
	        return isPlayingThisPlaylist() ? audioService : null;
	    }
	};
	/**
	 * Once-a-second tick started by updatePlaybackUi. It posts itself again only while the service
	 * is playing, so a pause or stop ends the loop, and onStop removes any pending tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						// ProgressBar keeps its progress within its range, so -1 shows as an empty
						// bar.
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// With no seek bar only the clock is updated, and the next tick is posted
					// through currentTimeView instead.
					int progress = audioService.getPosition();
					if (progress != -1) {
						setCurrentTimeText(TimeFormatter.format(progress));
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
	 * Checks external storage, the playlist and the index, then refuses live streams and refuses
	 * ringtones on devices without telephony. Otherwise it hands the item, its folder and the
	 * RingtoneManager type to SetRingtoneService. Each refusal is shown as a long toast naming the
	 * sound type.
	 */
	private void setAsRingtone(int pos, int type) {

		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// getRingtoneTypeName throws for any type other than ringtone, alarm and
						// notification; every caller here passes one of those three.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", audioItem);
					i.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
					startService(i);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons share one listener, which switches on which; back or a touch outside goes to
	 * the cancel listener instead.
	 */
	private void showPermissionRationale(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * First step for devices that cannot write settings. The pending action is stored before the
	 * dialog is shown. OK opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult then continues with ensureStoragePermission. Cancel and back
	 * clear the pending values.
	 */
	private void ensureWriteSettingsPermission(int action, int position) {
		pendingAction = action;
		pendingRingtoneType = position;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                                startActivityForResult(settingsIntent, 50);  // the result is handled in onActivityResult()
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingAction = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingAction = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Second step. If storage permission is already granted, the action runs at once and the
	 * pending values are cleared. Otherwise the action number doubles as the permission request
	 * code, so onRequestPermissionsResult can map 1, 2 and 3 back to a ringtone type. If the
	 * system asks for a rationale, the request waits until the user taps OK.
	 */
	private void ensureStoragePermission(int action, int position) {
		pendingAction = action;
		pendingRingtoneType = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission must be acquired
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a message that explains why we need the permission. Proceed only after the user taps the OK button.
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Shoutcastradio_1608587098_e4e4318c3e.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingAction);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingAction = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingAction = -1;
								pendingRingtoneType = -1;
							}
						});
				return;  // return so permission callback can continue
			}
			// Request the permission. The callback's result will continue operation:
			// setAsRingtone() is called in onRequestPermissionsResult() if permission is granted
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
			return;
		}
		else {
			// 1, 2 and 3 are the context menu groups for ringtone, notification and alarm; any
			// other action does nothing but clear the pending values.
			switch (action) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingAction = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Moves the playlist's index, reads the item from the adapter, and only with both an item and
	 * a service sends a play intent carrying TRACK_INDEX. The service is given this playlist
	 * before the intent is sent, so the index refers to this list.
	 */
	private void playTrackAt(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		AudioItem audioItem = null;
		// Before refreshPlaylistView has created the adapter there is no item, so nothing plays,
		// although the index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(pos);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", pos);
			startService(i);

			// So that we can update the UI
			trackTitleView = null;
			// When nothing is bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls; otherwise they are refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * statusText keeps the text even when no view is found. It is saved across recreation and
	 * compared with no_track by the receiver.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the refusal toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * null or empty text is ignored. Otherwise the single toast is reused, so rapid toggles
	 * replace its text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * Publishes a playlist built without tracks (name, source, shuffle mode, repeat OFF, owner) to
	 * the playlist manager. It then asks the manager's service to fill it from the four resource
	 * arrays and save it to the JSON file. The result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh action is expanded meanwhile.
	 */
	private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1608587098_e4e4318c3e/radio_playlist_25";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1608587098_e4e4318c3e_track_files);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1608587098_e4e4318c3e_track_titles);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1608587098_e4e4318c3e_track_descriptions);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1608587098_e4e4318c3e_track_types);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608587098_e4e4318c3e_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		enableRefreshAction();
	}

	/**
	 * maxAgeInMillis goes to the manager with the file name. onCreate passes 0 when track info is
	 * showing or being fetched, and 86,400,000 ms (24 × 60 × 60 × 1000, one day) otherwise.
	 * onRestart always passes the one-day value.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608587098_e4e4318c3e_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	void clearTrackInfoRequest() {
		trackInfoTaskRef = null;
	}

	void formatTrackInfo() {
		trackInfoScrollY = 0;
	}

	void updateTrackInfoState() {
		pendingItem = null;
	}

	/**
	 * Called from the stream callback, the asset fallback and onPrepareDialog. It clears the fetch
	 * state at once, then posts the dialog work to the handler so removeDialog and showDialog run
	 * on the main thread.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info)
    {
        trackInfoTaskRef = null;
		pendingItem = null;

		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
						public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

					// With no info, or the StreamInfo.empty() object (compared with ==), only the
					// item title is used. Example otherwise: item "Station" and song "Tune" give
					// "Station", two line separators, then "Tune"; an empty song title leaves just
					// "Station".
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String ending = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + ending + ending + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads offline and any other value online. The lines then
						// list current and unique listeners, peak, maximum and bitrate, one per
						// line separator.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ending +
											getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ending +
											getString(R.string.metadata_peak_listeners, info.peakListeners) + ending +
											getString(R.string.metadata_max_listeners, info.maxListeners) + ending +
											getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Stream info carries no tags, so these sections are always hidden for a live
					// stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewBadHtml(item.uri);
		}
			});
		}
	}



	 /**
	  * The current playlist is published to the manager before SAVE is started, so the service
	  * writes this object to the JSON file.
	  */
	 private void savePlaylist() {
		 Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.class);
		 intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608587098_e4e4318c3e_playlist.json");
		 Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.setCurrentPlaylist(playlist);
		 startService(intent);
	 }

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, then restores the
	 * saved scroll row. With a bound service it also consumes autoPlayTrack or pendingRefresh.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1608587098_e4e4318c3e));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		// Playback starts only if the service is stopped, or is paused on another playlist.
		// Example: launched with AutoPlayTrack 2 while another playlist is paused, track 2 starts;
		// if this playlist is the paused one, nothing starts, but autoPlayTrack is still reset to
		// -1.
		if(playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingRefresh = false;
			} else if (pendingRefresh) {

				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Wires the controls and restores dialog and title state. It then either asks the playlist
	 * manager to load a saved playlist (expandable track lists) or builds the playlist directly
	 * from the resource arrays. If the manager is already busy, it only restores the refresh flags
	 * and action.
	 */
	@Override
	public void onCreate(Bundle savedState)
    {
		super.onCreate(savedState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        int labelResId = R.string.Shoutcastradio_1608587098_e4e4318c3e_activity_title;
		setToolbarTitle(labelResId);

		// Bottom player controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			// setInflatedId(NO_ID) lets the inflated controls keep the id from the radio_controls
			// layout.
			int resId = R.layout.radio_controls;
			{
				viewStub.setLayoutResource(resId);
				viewStub.setInflatedId(View.NO_ID);
				View inflated = viewStub.inflate();
				if (inflated == null) {
					viewStub.setVisibility(View.GONE);
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
		if (seekBarView != null) {
		    seekBarView.setOnSeekBarChangeListener(seekListener);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfo = false;

        // Only an unset color is replaced with the station default index.
        if (themeColor == -1)
        {
            themeColor = StationNames.getDefaultIndex(this);
        }

		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			// The keys must match onSaveInstanceState exactly, including the LastBad7Html
			// spelling.
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = savedState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was cut off. The managed progress dialog is
			// restored by the activity and onPrepareDialog fetches again, and showTrackInfo forces
			// the playlist load below to use a max age of 0.
			if (pendingItem != null) {
				showTrackInfo = true;
			}

			// We saved these properties if we were displaying the metadata dialog
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreating the activity does not start the
		// track again.
		if (intent != null && savedState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

	   pendingRefresh = false;
		// The playlist is chosen here only when the manager is neither loading nor expanding; a
		// busy manager will deliver its result to the receiver registered in onStart.
		if (!Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_types, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Refresh the playlist in a day
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// A list that cannot be expanded is built in place from the four arrays and shown
				// at once, without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Shoutcastradio_1608587098_e4e4318c3e/radio_playlist_25";
				builder = builder.addTracks(this, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_files, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_titles, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_descriptions, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else {
			// On a fresh launch the expandable check is repeated so the refresh item matches the
			// list; a running expansion expands the action view again.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_types, R.array.Shoutcastradio_1608587098_e4e4318c3e_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.isExpanding(this)) {
				enableRefreshAction();
			}
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Sets the tint of play, pause and stop and the text color of the title and clock to
	 * accentColor. tintColor is derived from the toolbar theme's accent when a theme resource
	 * exists.
	 */
	private void applyToolbarTheme(int color) {

		// -1 means take the text color of the toolbar theme. Because -1 is also opaque white in
		// ARGB, passing white falls back to the theme.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else {
			accentColor = color;
		}
		tintColor = accentColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
		}

		ImageView mImageView = (ImageView) findViewById(R.id.play);
		if (mImageView != null)
        {
            mImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
		mImageView = (ImageView)findViewById(R.id.pause);
		if (mImageView != null)
        {
            mImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
		TextView tView = (TextView)findViewById(R.id.track_title);
		if (tView != null)
        {
            tView.setTextColor(accentColor);
        }
		tView = (TextView)findViewById(R.id.time_current);
		if (tView != null)
        {
            tView.setTextColor(accentColor);
        }
		mImageView = (ImageView) findViewById(R.id.stop);
		if (mImageView != null)
        {
            mImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is left to parentLookup.
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
		}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1608587098_e4e4318c3e_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Binds the player and cache services and registers the three local receivers. Each step is
	 * guarded by its own flag or null check, so onStart does not bind or register twice. It ends
	 * by syncing the controls in case the service was already bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the music player service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
            // The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent i = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
		if (!cacheBound) {
			// bindService's return value is stored, so cacheBound is true as soon as the bind is
			// accepted, before onServiceConnected runs.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only while its field is null, and onStop nulls the field after
		// unregistering, so the pairs stay balanced.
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
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1608587098_e4e4318c3e.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		updatePlaybackUi();
	}

	/**
	 * Only for expandable playlists: on return to the screen, an EXPANDED status expands again and
	 * a SAVED status reloads with the one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, unbinds both services, unregisters the receivers, stops blinking and progress
	 * ticks, and drops cached views so they are looked up again.
	 */
	@Override
	public void onStop()
    {
		super.onStop();

        if (playlistExpandable && !Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind that is requested but not yet connected is released too, and both flags are reset
		// so the next onStart binds again.
		if (serviceBound || bindRequested) {

			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// onServiceConnected starts the blinker again after the next bind if playback is still
		// paused.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cleared so that setTrackTitle, updatePlaybackUi and the Stopped case look the views up
		// again.
		trackTitleView = null;
		seekBar = null;

		disableRefreshAction();
	}

	@Override
	public void onPause() {
		super.onPause();

        // Stores the first fully visible row so restoreListScroll can bring it back.
        saveListState();
		retainingInstance = false;
	}



	/**
	 * Cancels any running info fetch so its callback does not reach a destroyed activity, and
	 * stops the blinker.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		pendingItem = null;

		if (blinker != null) {
			blinker.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the state onCreate reads back. The scroll offset is read from the live dialog view
	 * only while it is shown, and otherwise is not saved, so onCreate reads 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);


		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {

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
	 * The share item is shown as an action when shareActionVisible is set, and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set, and a request made before the
	 * menu existed is replayed now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				enableRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handled items return true. Unhandled ones, including repeat items without a playlist, go to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Share text prefers the service's now-playing text, skipping no_track, followed by
			// the URI for a remote item. Without a current track it uses the playlist's current
			// item through buildNowPlayingText, and then the station name. Example: title "Song"
			// on a remote item with URI U gives the listening_to text for "Song", a space, then U.
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying = nowPlaying + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);
				handled = true;
				break;
			// The scroll row is saved before expanding, so refreshPlaylistView can return to it
			// when the new list arrives.
			case R.id.refresh:
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608587098_e4e4318c3e");

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Repeat choices need a playlist; without one they are left to the base class.
			case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
			case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
			case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * TRACK_INFO inflates audio_track_info and keeps the view in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState; OK or cancel clears showingTrackInfo so it is not restored.
	 * Cancelling the progress dialog cancels the running task and drops the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											// User clicked OK, so we're done displaying the metadata dialog
											showingTrackInfo = false;
										}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											// Dialog was cancelled, so we're done displaying the metadata dialog
											showingTrackInfo = false;
										}
								})
						.create();
				break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTaskRef != null) {
							trackInfoTaskRef.cancel(true);
							trackInfoTaskRef = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
	 * Runs each time a managed dialog is shown. For TRACK_INFO it sets the title, falling back to
	 * track_has_no_title, and shows the heading, rule and text of artist, album, year, stream and
	 * description only for non-empty strings. For GETTING_TRACK_INFO it starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(title);
				}
				TextView tView;
				View header, line;
				header = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoArtist);
						tView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoAlbum);
						tView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoYear);
						tView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoShoutcast);
						tView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoDescription);
						tView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out,
						// restoring trackInfoScrollY.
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
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Live streams fetch stream info unless isNewBadHtml rejects the URI, in which case
            // the empty info is shown at once. Assets are opened from the playlist folder, and
            // other files are fetched by URI.
            AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;

						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoCallback(this, item));
						trackInfoTaskRef = streamInfoTask;

						streamInfoTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					pendingItem = item;

					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTaskRef = assetInfoTask;
						try {
							String filename = item.uri;
							// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty
							// or null folder opens "a.mp3".
							String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							assetInfoTask.execute(fd);
						}
						catch (IOException e) {
							e.printStackTrace();

							// On an open failure the fetch state is cleared and the fallback is
							// posted, so the basic info replaces the progress dialog after this
							// method returns.
							trackInfoTaskRef = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(this, item));
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
						trackInfoTaskRef = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
					// With no pending item the progress dialog has nothing to do, so its removal
					// is posted.
					handler.post(new ClearPendingRunnable(this));
			}

		}
	}

	/**
	 * Reads the per-activity listIndex written by saveListState, 0 if none, and scrolls the list
	 * to it.
	 */
	private void restoreListScroll()
    {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

    /**
     * Also stores the playlist's playback state name and current index next to the scroll row.
     */
    private void saveListState()
    {
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, stored as 0 so restoreListScroll goes to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {

	}


	/**
	 * A primaryColor other than -1 is stored in the field this.secondaryColor and paints the
	 * controls bar. The theme is then applied with the parameter secondaryColor, not the field.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {

		if (primaryColor != -1) {
			this.secondaryColor = primaryColor;
			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if (v != null) {
					v.setBackgroundColor(this.secondaryColor);
			}
		}
		applyToolbarTheme(secondaryColor);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 is the write-settings screen opened by ensureWriteSettingsPermission.
	 * Whatever the resultCode, the grant is checked again with canWriteSettings, and the flow
	 * continues only while both pending values are set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingRingtoneType != -1) {
					ensureStoragePermission(pendingAction, pendingRingtoneType);
				}
			}
			else {
				pendingAction = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the actions passed by ensureStoragePermission. On a grant the
	 * stored position is used with the matching type. An empty result array, as on a cancelled
	 * request, does nothing, and the pending values are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingAction = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands over this playlist and its current index, or 0 without a playlist; the
			// service works out the rest from TRACK_INDEX.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608587098_e4e4318c3e");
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
				// While the service plays another playlist, or none, prev and next only move this
				// playlist's index and redraw the rows.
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
				// Toggles between SEQUENTIAL and SHUFFLE, starting from whatever getShuffleMode
				// resolves.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a playlist without
				// a mode counts as OFF.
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id is the action, which onContextItemSelected
	 * decodes. Track info (group 6) is added only for a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos) {

		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, pos, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}


	/**
	 * The position comes from getItemId and the action from getGroupId; -1 and unknown groups go
	 * to the base class.
	 */
	@Override
			public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		if (position != -1) {

			AudioItem audioItem = null;
			Intent shareIntent;
			String nowPlaying = "";
			// Groups 1 to 3 first check the write-settings grant, which opens the system screen if
			// missing; storage permission is then checked before setAsRingtone.
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, position);
						} else {
							ensureWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, position);
						} else {
							ensureWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, position);
						} else {
							ensureWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {

						shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
				case 6:
					AudioItem item2 = playlist != null ? playlist.getItem(position) : null;
					if (item2 != null) {

						pendingItem = item2;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
					break;
				// The play intent is wrapped in a PendingIntent carrying the playlist id, the
				// manager prefix and a PendingIntent that reloads the playlist JSON, so the cache
				// side can start playback after the download. Each PendingIntent gets its own
				// request code from RequestCodes.next, which keeps the two distinct.
				case 11:
					// download the track and play it when ready
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
							}
							Intent loadIntent = Shoutcastradio_1608587098_e4e4318c3e_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1608587098_e4e4318c3e_playlist.json");
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true is started.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608587098_e4e4318c3e");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same checks as group 11, but the download is queued without a play request.
				case 12:
					// download the track without playing it
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else {
								audioCacheService.queueDownload(audioItem.uri);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the row and log it the same way as a row click.
				case 14:
				case 15:
					playTrackAt(position);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608587098_e4e4318c3e");
					break;
				// Pause (16) and stop (17) act only when the row is the current track of this
				// playlist in the service.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// For the current track of this playlist the player is rewound and the stored
				// progress reset. For any other row only the stored progress is reset, and only
				// with a bound cache service; the rows are redrawn when either happened.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.rewind();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// delete the downloaded copy of the track
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else {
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
		else {
			return super.onContextItemSelected(item);
		}
	}

		/**
		 * Negative positions are ignored; others play the row and log a Play event.
		 */
		@Override
			public void onItemClick(int position) {

		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608587098_e4e4318c3e");
        }
	}



	/**
	 * Background pass that lines up the cache service's records with this playlist. It returns
	 * whether anything changed so onPostExecute can redraw the rows. activity must be assigned
	 * before execute, because doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Shoutcastradio_1608587098_e4e4318c3e activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] arr_object) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean wifiAvailable = NetworkState.isWifi();
				boolean airplaneMode = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.matches(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// Example: a cached entry whose file exists while isWifi is
									// false counts as unavailable and is marked not cached. A
									// DOWNLOADED entry is marked cached only when Wi-Fi is
									// reported and the file exists, and is otherwise reset to
									// NONE.
									boolean cacheAvailable = wifiAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (!cacheAvailable) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheAvailable = wifiAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (cacheAvailable) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued entries are queued again when NetworkState.isConnected is
								// true. A PLAYING or STREAMING state left on a track that is no
								// longer current here is turned into STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (airplaneMode && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(track.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Only the current track of this playlist gets a live state: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (!isPlayingThisPlaylist || !isCurrentTrack) {
								continue;
							}
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									 activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									 activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
								continue;
							}
							if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the cache flags are checked. Entries that are
					// neither cached nor DOWNLOADED are skipped and count as unchanged.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean cacheAvailable = wifiAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (cacheAvailable) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean cacheAvailable = wifiAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (cacheAvailable) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService serv = activity.audioCacheService;
			}

			return changed;
		}

		/**
		 * A cancelled pass leaves the rows alone; otherwise they are redrawn only when a record
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			boolean changed;

			changed = (Boolean)object;

			if (isCancelled()) {
				return;
			}

			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
