/*
 * A radio screen that lists a playlist's stations and tracks in a RecyclerView and drives playback
 * through AudioService and downloads through AudioCacheService. In onCreate the playlist is either
 * built in memory from resource arrays or requested from the PlaylistManager service, and its
 * LOADED or EXPANDED broadcast then installs it in the adapter and syncs it into the audio
 * service. onStart binds both services and registers three local receivers, and onStop undoes all
 * of that, so code running between them must cope with a null service. Menu, button and
 * context-menu actions become service intents, share intents, sound-setting requests gated by two
 * permission steps, or a track-info dialog filled by background tasks.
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

import com.mivorio.dev513556.app519050.AudioService.PlaybackState;
import com.mivorio.dev513556.app519050.CacheItem.CacheState;
import com.mivorio.dev513556.app519050.Playlist.AdvanceReason;
import com.mivorio.dev513556.app519050.Playlist.PlaylistBuilder;
import com.mivorio.dev513556.app519050.Playlist.PlaylistSource;
import com.mivorio.dev513556.app519050.Playlist.RepeatMode;
import com.mivorio.dev513556.app519050.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, item-click and context-menu callbacks of PlaylistAdapter, so the adapter
 * reports taps and long-presses back to this activity by track index.
 */
public class Shoutcastradio_1628597145_8c285ea57e extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the managed dialogs used with showDialog and removeDialog. The progress dialog
	 * starts the info fetch in onPrepareDialog, and the info dialog shows the result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen opened with startActivityForResult. It is
	 * matched only in onActivityResult, apart from the permission request codes below.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These three codes serve both as permission request codes and as the sound type selector;
	 * each maps to a RingtoneManager type in requestStoragePermissionAndSetSound and in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	private static boolean firstRunPending = true;
	/**
	 * Shared by all instances and consulted by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The text shown in the track-info dialog and its scroll offset. They are saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog shows the same content after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the context-menu request until a
	 * callback or cancel clears it, and is saved so a recreated activity restarts the fetch.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream URI equal to this value skips the network fetch in onPrepareDialog and shows
	 * empty info straight away. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastHtml7;
	/**
	 * True when the playlist is managed by the PlaylistManager load and expand path, which makes
	 * onStop save it and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	private boolean resumeFromStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the options menu exists.
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean progressActionPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoHolder cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no station has been chosen yet, and onCreate replaces it with the default index. It
	 * is used as a fallback share text.
	 */
	int stationId = -1;
	/**
	 * Hold a pending sound request across the rationale dialog, the permission prompt and the
	 * write-settings screen. pendingRingtoneType holds the track index, not a sound type. -1 means
	 * no request is pending, and every outcome resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColor during onCreate.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceConnected and serviceBinding together track the audio-service binding. onStart binds
	 * only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	/**
	 * Each context-menu entry for setting a sound is added, and its handler acts, only when the
	 * matching flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on each blink tick to flash the elapsed time while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread even when posted from a task callback.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh start. -1 means none. It is
	 * consumed once, either by setupAdapter or by onServiceConnected, whichever first finds both
	 * the playlist and the service.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands the service out through serviceRef. The result is null-checked
			// below before it is used.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;
			serviceBinding = false;
			// Refreshes the controls first so they match whatever the service is already doing.
			updatePlaybackUi();
			
			// A service that is already paused on this playlist never sends a Paused broadcast to
			// this new connection, so blinking is started here.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				
				// When the service has no playlist yet, it is given ours with autoplay off, so
				// binding alone starts nothing.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, its instance is adopted so
					// the activity and the service share one object with one current index and
					// state.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}					
				}
				
				// A pending autoplay track wins over resumeFromStart. Both are cleared afterwards,
				// so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					resumeFromStart = false;
				} else if (resumeFromStart) {
					playTrackAt(0);
					resumeFromStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
			// The binding stays registered after an unexpected disconnect, and the system
			// reconnects it. Leaving serviceBinding true keeps onStart from binding a second time
			// meanwhile.
			serviceBinding = true;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The service first switches to the shared cache file, then merges this activity's own
			// cache file into it.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Shoutcastradio_1628597145_8c285ea57e_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheTask = null;
		}
	};
	/**
	 * Flashes the elapsed time while paused. It is started on Paused, stopped on the other states,
	 * and stopped in onStop, which also makes the time visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				// blinkVisible starts false, so the first tick hides the time and the second shows
				// it.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		// Returns null unless the service holds this playlist, so dragging the bar never seeks a
		// track from another screen's playlist.
		@Override
		AudioService getAudioService() {
			return isCurrentPlaylistPlaying() ? audioService : null;
		}
	};
	/**
	 * Updates position and time once a second while playing. It reschedules itself only while
	 * isPlaying() is true, so pausing or stopping ends the loop without removing it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// It ticks on the seek bar when one exists and otherwise on the time view. The
				// early return keeps a single tick from being scheduled twice.
				int pos = 0;
				
				if (seekBar != null) {
					pos = audioService.getPosition();
					
					// -1 means no position is known, and the time then shows "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
					
					return;
				}
				
				pos = audioService.getPosition();
				
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};
	/**
	 * Builds "title (album, artist, year) uri" from whichever parts are non-empty, wrapped in the
	 * listening_to string. Title "Jazz FM", no album, artist "Ann", year "1999" gives "Jazz FM
	 * (Ann, 1999)", followed by the URI when it is shareable. Without a title, the URI alone is
	 * used.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String result = "";
		
		if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0) {
			result = trackItem.title;
			String album = trackItem.album;
			String artist = trackItem.artist;
			String year = trackItem.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			
			// The brackets are added only when at least one detail exists, so a bare title gets no
			// empty "()".
			if (hasAlbum || hasArtist || hasYear) {
				result += " (";
				
				if (hasAlbum) {
					result += album;
					
					if (hasArtist) {
						result += ", " + artist;
					}
					
					if (hasYear) {
						result += ", " + year;
					}
				} else if (hasArtist) {
					result += artist;
					
					if (hasYear) {
						result += ", " + year;
					}
				} else if (hasYear) {
					result += year;
				}
				
				result += ")";
			}
			
			if (trackItem.hasShareableUri()) {
				if (result.length() > 0) {
					result += " ";  
				}
				
				result += trackItem.uri;
			}
		} else if (trackItem != null && trackItem.uri != null && trackItem.uri.length() > 0) {
			result = trackItem.uri;
		}
		
		// When the item is null or has neither title nor URI, an empty string is returned.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}
	/**
	 * Records the request in the fields first, because the rationale dialog and the permission
	 * callback only see those. If permission is already granted, the sound is set at once and the
	 * state cleared. Otherwise the result continues in onRequestPermissionsResult.
	 */
	private void requestStoragePermissionAndSetSound(int requestCode, final int trackIx) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackIx;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
		    // The rationale dialog is shown only when the platform says an explanation is due.
		    // Confirming it makes the real request with the saved code, and declining or
		    // cancelling drops the pending request.
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	showMessageDialog(getString(R.string.file_save_permission_request),
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        switch (which) {
		                            case DialogInterface.BUTTON_POSITIVE:
		                                ActivityCompat.requestPermissions(Shoutcastradio_1628597145_8c285ea57e.this,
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
		                });
		    } else {
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
		    }
		} else {
			// Maps the request code to a RingtoneManager type. Any other code sets nothing but
			// still clears the pending state.
			switch (requestCode) {
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setSoundFromItem(trackIx, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setSoundFromItem(trackIx, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setSoundFromItem(trackIx, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist. maxAge is in milliseconds;
	 * callers pass one day (86,400,000) or zero. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.action.LOAD", null, this,
				Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628597145_8c285ea57e_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// The steps of showing a file's tags, called by Shoutcastradio_1628597145_8c285ea57e_TrackInfoCallback and
	// Shoutcastradio_1628597145_8c285ea57e_ShowTrackInfoTask.
	void hideTrackInfoProgress() {
		trackInfoTask = null;
	}

	void resetTrackInfoState() {
		gettingTrackInfoItem = null;
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Task callbacks may call this away from the UI thread. The fetch state is cleared at once,
	 * while all dialog and view work is posted to the main-thread handler.
	 */
	void showTrackInfoDialog(final AudioItem trackItem, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never stack.
					removeDialog(TRACK_INFO_PROGRESS);
					
					String shoutcastText;

					// The shared empty instance is compared by reference and means no metadata, so
					// only the item's own title is shown.
					if (info != null && info != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// The song title follows the station title after a blank line. Station
							// "Radio A" playing "Song B" shows "Radio A", an empty line, then
							// "Song B".
							trackInfoTitle = trackItem.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						
						// A non-zero status counts as online. Listener counts and bitrate follow,
						// one per line.
						shoutcastText = getString(
								info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ nl + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ nl + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					// Streams have no tags, so artist, album and year are emptied, and
					// onPrepareDialog then hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}
	/**
	 * Applies the mode to both the activity's and the service's playlist objects, which may be the
	 * same instance, and stores it under PLAYLIST_MODE, the key getShuffleMode reads first. commit
	 * writes synchronously.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist audioPlaylist;
		
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
			
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		
		SharedPreferences settings = getPlayerPreferences();
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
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
	 * Goes through the service setter rather than its playlist field. The stored REPEAT_MODE is
	 * what PlaylistManagerReceiver applies to each newly loaded playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences settings = getPlayerPreferences();
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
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
	 * One click listener serves both buttons and tells them apart by its which argument. The
	 * cancel listener covers back-press and outside taps, which fire neither button.
	 */
	private void showMessageDialog(String msg, final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}
	/**
	 * Play and pause swap visibility. The controls show as playing only when the service is
	 * playing this activity's playlist, so playback started from another screen leaves the play
	 * button visible. The buttons are looked up lazily because onStop does not keep them.
	 */
	private void updatePlayControls(boolean playing) {
		boolean showAsPlaying = playing && isCurrentPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showAsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showAsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Resolves the cache service's path for the file name and checks the disk. It returns false
	 * while the cache service is unbound or the name is empty.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}
	/**
	 * True for a non-null URI that differs from lastHtml7. While lastHtml7 is null, every non-null
	 * URI counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastHtml7);
	}
	/**
	 * Stores the pending request, then offers the system write-settings screen for this package.
	 * onActivityResult rechecks the permission and continues to the storage step with the stored
	 * values.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIx) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackIx;
		showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            	intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
                        		startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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
                });
	}
	// Keeps the service's playlist in step with a freshly loaded or expanded one.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The service is left alone when its playlist matches neither the old playlist nor the new
		// one. Otherwise the service's current index is carried over while it still points at the
		// playing item; if not, the playing item is found in the new list by identity, then by
		// URI. Service at 3 with its item now at 5 gives 5.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			
			if (audioPlaylist != null) {
				Playlist.prepare();
				
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int selectedIndex = audioPlaylist.getCurrentIndex();

					if (selectedIndex == -1
							|| !AudioItem.areSame(audioPlaylist.getItem(selectedIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null) {
							selectedIndex = newPlaylist.indexOf(item);
							
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				
				// The new playlist inherits the service's playback state, so the adapter draws the
				// right indicator at once. A service with no playlist gets the new one without
				// index carry-over.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * A single Toast is reused, so rapid messages replace each other instead of queuing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	/**
	 * -1 means the text colour is taken from the toolbar theme; when that theme cannot be
	 * resolved, themeColor keeps its previous value. The accent colour is derived from the same
	 * theme. The controls are fetched fresh here, so tinting works before the cached button fields
	 * are set.
	 */
	private void applyThemeColor(int newThemeColor) {
		if (newThemeColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				newThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = newThemeColor;
			}
		} else {
			themeColor = newThemeColor;
		}

		accentColor = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackText = (TextView) findViewById(R.id.track_title);

		if (trackText != null) {
			trackText.setTextColor(themeColor);
		}

		TextView progressText = (TextView) findViewById(R.id.time_current);

		if (progressText != null) {
			progressText.setTextColor(themeColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);

		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, item not a live
	 * stream, and for ringtones a phone radio. Only when all pass does SetRingtoneService receive
	 * the item, the playlist folder and the type. Each failure shows its own toast.
	 */
	private void setSoundFromItem(int trackIx, int type) {
		boolean canSetSound = isExternalStorageMounted();

		if (canSetSound) {
			AudioItem selectedItem = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(trackIx)) {
					selectedItem = playlist.getItem(trackIx);
				}
				
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean isWifi = !hasPhoneCapability();
						
						if (isWifi && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
	 * The track is read through the adapter, which shows the same playlist. The service gets the
	 * playlist before the PLAY intent carries the index. If the service is not connected, binding
	 * follows, and onServiceConnected refreshes the UI.
	 */
	private void playTrackAt(int trackIx) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIx);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIx) : null;
		
		if (track != null) {
 			if (audioService != null) {
 				audioService.setPlaylist(playlist);
 				audioService.playerType = 3;
 				audioService.setAutoPlay(false);
 				
 				Intent intent = new Intent(audioService.getPlayAction(), null, this,
 						audioService.getClass());
 				
 				intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", trackIx);
 				startService(intent);
 				// Clearing the cached title view makes the next updatePlaybackUi rewrite the
 				// title, since it sets the title only while this view is null.
 				trackTitleView = null;
 				
 				if (!serviceConnected) {
 					serviceBinding = true;
 					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	 			} else {
	 				updatePlaybackUi();
	 			}
 			}
		}
	}
	/**
	 * statusText is kept so the title survives recreation and so the Stopped and NOW_PLAYING_TEXT
	 * handlers can tell whether the "no track" placeholder is already showing.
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
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result = "";
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			{
				result = getString(R.string.ringtone);
				break;
			}
		case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = getString(R.string.notification_sound);
				break;
			}
		case RingtoneManager.TYPE_ALARM:
			{
				result = getString(R.string.alarm_sound);
				break;
			}
		default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		
		return result;
	}
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase()
				+ "_event";
	}
	/**
	 * First registers an empty playlist with this activity's name and modes as the manager's
	 * current one, then asks the manager to expand it from the resource arrays and save it. The
	 * result comes back as PLAYLIST_EXPANDED or as ERROR, both of which stop the refresh animation
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.action.EXPAND",
		        null, getApplicationContext(), Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Shoutcastradio_1628597145_8c285ea57e/radio_playlist_51";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		// Repeat starts OFF here, and PlaylistManagerReceiver applies the stored repeat mode when
		// the expanded playlist arrives.
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1628597145_8c285ea57e_track_files);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1628597145_8c285ea57e_track_titles);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1628597145_8c285ea57e_track_descriptions);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1628597145_8c285ea57e_track_types);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628597145_8c285ea57e_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * The adapter is created once and afterwards only has its playlist swapped, which keeps the
	 * RecyclerView's state. The saved scroll position is applied on every call.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		
	    if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
	        		R.layout.audio_list_row_shoutcastradio_1628597145_8c285ea57e));
	    } else {
	    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    	if (adapter != null) {
	    		adapter.setPlaylist(playlist);
	    	}
	    }

	    restoreScrollPosition();
		
		// Without a service nothing is consumed here; onServiceConnected later handles autoplay
		// instead.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean startPlayback = false;
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist()); 

				// Playback starts only when the service is stopped, or paused on a different
				// playlist. A playing service, or one paused on this same playlist, is left alone,
				// but autoPlayTrack is still cleared.
				if (audioService.isStopped()) {
					startPlayback = true;
				} else if (audioService.isPaused()) {
					if (!playlistMatches) {
						startPlayback = true;
					}
				}
	
				if (startPlayback) {
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			} else if (resumeFromStart) {
				boolean startPlayback = false;
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist()); 

				if (audioService.isStopped()) {
					startPlayback = true;
				} else if (audioService.isPaused()) {
					if (!playlistMatches) {
						startPlayback = true;
					}
				}
	
				if (startPlayback) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			
			resumeFromStart = false;
		}
	}
	/**
	 * Shuffle and repeat modes persist in this named preferences file, apart from the
	 * activity-private file used for the scroll position.
	 */
	private SharedPreferences getPlayerPreferences() {
		SharedPreferences result = getSharedPreferences(
				"com.mivorio.dev513556.app519050.AudioActivity",
				Context.MODE_PRIVATE);
		return result;
	}
	/**
	 * The stored value wins, and ShuffleMode.valueOf throws if it is not a known constant. Without
	 * one, the mode comes from this playlist, then the service, then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (saved != null) {
			result = ShuffleMode.valueOf(saved);
		}
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	/**
	 * Reads "listIndex" from this activity's private preferences, 0 when absent, and scrolls to
	 * it.
	 */
	private void restoreScrollPosition() {
		SharedPreferences perfs = getPreferences(Context.MODE_PRIVATE);
		
		if (perfs != null) {
			int restoredIndex = perfs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(restoredIndex);
			}
		}
	}
	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
	 * stored as 0. The playlist's state and current index are saved next to it.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstIndex == -1) {
				firstIndex = 0;
			}
			
			SharedPreferences perfs = getPreferences(Context.MODE_PRIVATE);
			
			if (perfs != null) {
				SharedPreferences.Editor editor = perfs.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					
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
	 * True whenever the service holds the same playlist, even when it is paused or stopped. Most
	 * handlers use it to tell "our" playback from playback started elsewhere.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}
	/**
	 * Before API 23 settings permission is granted at install, so the check is only needed from
	 * Marshmallow on.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	/**
	 * A device reporting PHONE_TYPE_NONE cannot ring, so ringtones are refused there. A missing
	 * telephony service counts as capable.
	 */
	private boolean hasPhoneCapability() {
		boolean result = true;

		TelephonyManager telephony =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;
	}
	private static boolean isExternalStorageMounted() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		result = "mounted".equals(state);
		return result;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1628597145_8c285ea57e_activity_title);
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
	/**
	 * Before the options menu exists, the request is remembered in progressActionPending so
	 * onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		boolean pending = false;
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			pending = true;
		}
		
		progressActionPending = pending;
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressActionPending = false;
	}
	/**
	 * Does nothing unless the service holds this playlist. The title is rewritten only when the
	 * cached title view was cleared. The progress tick is removed before reposting, so repeated
	 * calls do not queue a second copy.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				int pos;				
				
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				pos = audioService.getPosition();
				
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			
			updatePlayControls(audioService.isPlaying());
		}
	}
	/**
	 * Publishes this playlist as the manager's current one, then asks the manager to write it to
	 * the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Shoutcastradio_1628597145_8c285ea57e_playlist.json");
	    Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}
	@Override
	public void onItemClick(int index) {
		// A negative index comes from a row without a valid position and is ignored.
		if (index < 0) {
			return;
		}
		
		playTrackAt(index);

		// Analytics.
		{
			String eventName = getAnalyticsEventName();
			String activityTitle = getActivityTitleForAnalytics();
			String action = "Play";
			Analytics.logEvent("Radio", action, "Shoutcastradio_1628597145_8c285ea57e");
		}
	}
	/**
	 * The group id picks the action and the item id carries the track index, so
	 * onContextItemSelected knows both without any extra state. The info entry is added only when
	 * the item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIx) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIx)) {
				AudioItem item = playlist.getItem(trackIx);
				
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, trackIx, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneEnabled && hasPhoneCapability()) {
					menu.add(1, trackIx, 0, R.string.audio_context_menu_ringtone);
				}
				
				if (notificationEnabled) {
					menu.add(2, trackIx, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmEnabled) {
				    menu.add(3, trackIx, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareEnabled) {
					menu.add(4, trackIx, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Runs in the background to reconcile cache records with the files on disk and with the
	 * player's state. doInBackground returns true when any record changed, and onPostExecute then
	 * redraws the list. It reads the activity's fields directly, so onStop cancels it before
	 * unbinding the services.
	 */
	final class CacheSyncTask extends AsyncTask {
		Shoutcastradio_1628597145_8c285ea57e activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean result = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean online = NetworkState.isConnected();
				boolean wifi = NetworkState.isWifi();
				
				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so that no
					// row matches the playing stream.
					AudioItem playingItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					String url;
					boolean streamPlaying;
					boolean streamSelected;
					int trackCount = activity.playlist.size();
					CacheState ourState;
					AudioItem item;
					
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						
						if (item == null) {
							continue;
						}
						
						url = item.uri;
						streamSelected = item.matches(playingItem);
						
						if (activity.audioCacheService.contains(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							CacheState cacheState = cacheItem.state;
							
							if (cacheItem.cached) {
								String path = cacheItem.fileName;
								// Files count as present only while online. Offline, cached
								// entries lose their cached flag and DOWNLOADED entries drop back
								// to NONE.
								boolean exists = online && activity.isCachedFile(path);
								
								if (!exists) {
									activity.audioCacheService.setCached(url, false);
									result = true;
								}
							} else if (cacheState == CacheState.DOWNLOADED) {
								String path = cacheItem.fileName;
								boolean exists = online && activity.isCachedFile(path);
								
								if (exists) {
									activity.audioCacheService.setCached(url, true);
								} else {
									activity.audioCacheService.setState(url, CacheState.NONE);
								}
								
								result = true;
							}
							
							// The state is read again because the calls above may have changed it.
							cacheState = cacheItem.state;
							
							// Queued entries are handed to the downloader only on Wi-Fi, and only
							// for downloadable items that are not live streams.
							if (wifi && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
								// An entry still marked as playing or streaming that is not the
								// service's current item is set to STOPPED.
								if (!playlistMatches || !streamSelected) {
									activity.audioCacheService.setState(url, CacheState.STOPPED);
									result = true;
								}
							}
						}
						
						// The selected row gets its state from the service: STREAMING or PLAYING
						// while playing, PAUSED when paused. Any other service state leaves the
						// record unchanged.
						if (playlistMatches && streamSelected) {
							streamPlaying = activity.audioService.isPlaying();
							ourState = null;
							
							if (streamPlaying) {
								if (activity.audioService.isStreaming()) {
									ourState = CacheState.STREAMING;
								} else {
									ourState = CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								ourState = CacheState.PAUSED;
							}
							
							if (ourState != null) {
								activity.audioCacheService.setState(url, ourState);
								result = true;
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run, and no playback states
					// are touched.
					int trackCount = activity.playlist.size();
					AudioItem item;
					String url;
					
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						
						if (item == null) {
							continue;
						}
						
						url = item.uri;
						
						if (activity.audioCacheService.contains(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							CacheState cacheState = cacheItem.state;
							
							if (cacheItem.cached) {
								String path = cacheItem.fileName;
								boolean exists = online && activity.isCachedFile(path);
								
								if (!exists) {
									activity.audioCacheService.setCached(url, false);
									result = true;
								}
							} else if (cacheState == CacheState.DOWNLOADED) {
								String path = cacheItem.fileName;
								boolean exists = online && activity.isCachedFile(path);
								
								if (exists) {
									activity.audioCacheService.setCached(url, true);
								} else {
									activity.audioCacheService.setState(url, CacheState.NONE);
								}

								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService s = activity.audioCacheService;
			}
			
			return result;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground is true only when a record changed, and only then is
			// the list redrawn.
			Boolean started = (Boolean) result;
			
			if (!isCancelled() && started && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		boolean result = parentChecker.isReachable(this, "material");
		return result;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * The settings screen's result code is not consulted; canWriteSettings is checked again. When
	 * allowed and a request is pending, it continues to the storage permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			{
				boolean allowed = canWriteSettings();
				
				if (allowed) {
					if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermissionAndSetSound(permissionRequestCode, pendingRingtoneType);
					}
					
				} else {
		        	permissionRequestCode = -1;
		        	pendingRingtoneType = -1;
				}
				
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
	 * the service when it holds this playlist; otherwise they only move the local selection and
	 * redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each with
	 * a toast.
	 */
	@Override
	public void onClick(View button) {
		if (button == null) {
			return;
		}
		
		int id = button.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				
				intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
				
				startService(intent);
				
					// Analytics.
					{
						String eventName = getAnalyticsEventName();
						String activityTitle = getActivityTitleForAnalytics();
						String action = "Play";
						Analytics.logEvent("Radio", action, "Shoutcastradio_1628597145_8c285ea57e");
					}
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous button.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter;
				
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Next button.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter;
				
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (id == R.id.indicator_repeat) {
			RepeatMode currentMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : RepeatMode.OFF;
			
			switch (currentMode) {
			case OFF:
				{
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			case ONE_TRACK:
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
			case ALL_TRACKS:
				{
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	/**
	 * The group id picks the action and the item id is the track index. Groups 1 to 3 ask for
	 * write-settings access before storage access. Any group other than those handled below, and
	 * item id -1, go to the superclass. Handled groups return true even when a guard skipped the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId != -1) {
			Intent intent = null;
			
			switch (item.getGroupId()) {
			case 1:
				{
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSetSound(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE,
									itemId);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE,
									itemId);
						}
					}
					
					break;
				}						
			case 2:
				{
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSetSound(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
									itemId);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
									itemId);
						}
					}
					
					break;
				}						
			case 3:
				{
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSetSound(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
									itemId);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
									itemId);
						}
					}
					
					break;
				}
			case 4:
				{
					if (shareEnabled) {
						AudioItem currentItem = null;
						String shareText = null;
						
						if (playlist != null) {
							currentItem = playlist.getItem(itemId);
							
							if (currentItem != null) {
						        shareText = buildNowPlayingText(currentItem);
						        
						        // An empty share text falls back to "listening to" the station
						        // name.
						        if (shareText.length() == 0) {
						        	shareText = getString(R.string.listening_to,
						        			StationNames.getName(this, stationId));
						        }
						        
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				}
			case 6:
				{
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						
						if (currentItem != null) {
							// Only the item is recorded here. onPrepareDialog starts the fetch
							// when the progress dialog appears.
							gettingTrackInfoItem = currentItem;
							showDialog(TRACK_INFO_PROGRESS);
						}
					}
					
					break;
				}
			case 11:
				{
					// Download the track, then play it.
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							// Two separate request codes keep the load PendingIntent and the play
							// PendingIntent from replacing each other.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = currentItem.title;
							Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
							
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							
							// The play intent carries the playlist id, the manager's action prefix
							// and a load intent, so AudioService can reload this playlist when the
							// download finishes.
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
									Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.getActionPrefix());
							
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
							}
							
							Intent loadIntent = Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.createLoadIntent(this,
									"Shoutcastradio_1628597145_8c285ea57e_playlist.json");
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							
							if (autoplayIntent != null) {
								// The bound cache service is called directly. Without it, a
								// DOWNLOAD intent starts the service carrying the same autoplay
								// intent.
								if (audioCacheService != null) {
									audioCacheService.download(currentItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", currentItem.uri);
									downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								
								// Analytics.
								{
									String eventName = getAnalyticsEventName();
									String activityTitle = getActivityTitleForAnalytics();
									String action = "Play";
									Analytics.logEvent("Radio", action, "Shoutcastradio_1628597145_8c285ea57e");
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					
					break;
				}
			case 12:
				{
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", currentItem.uri);
								downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.queueDownload(currentItem.uri);
							}
						}
					}
					
					break;
				}
			case 13:
				{
					if (playlist != null && audioCacheService != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						
						if (currentItem != null) {
							audioCacheService.cancelDownload(currentItem.uri);
						}
					}
					
					break;
				}
			case 14:
			case 15:
				{
					playTrackAt(itemId);
					
					// Analytics.
					{
						String eventName = getAnalyticsEventName();
						String activityTitle = getActivityTitleForAnalytics();
						String action = "Play";
						Analytics.logEvent("Radio", action, "Shoutcastradio_1628597145_8c285ea57e");
					}
					
					break;
				}
			case 16:
				{
					// Pause and stop act only on the row that is the current track of this
					// playlist inside the service.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					
					break;
				}
			case 17:
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					
					break;
				}
			case 18:
				{
					if (audioService != null && playlist != null) {
						boolean changed = false;
						
						// For the current track, playback stops and the saved progress resets to
						// 0. For any other track only the progress is reset, which needs the cache
						// service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
				}
			case 19:
				{
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						
						if (currentItem != null) {
							// Deletes the cached file, either through the bound service or through
							// a DELETE intent when it is unbound.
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
				}
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	/**
	 * The control stub is inflated before the buttons are looked up, because the buttons are found
	 * only after radio_controls is in place. The saved state is restored next, and the autoplay
	 * extra is read only on a fresh start so rotation does not replay it. Then the playlist is
	 * either requested from the manager or built in memory.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1628597145_8c285ea57e_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		seekBar = seekBarView;
		if (seekBarView != null) {
			seekBarView.setOnSeekBarChangeListener(seekListener);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean restoreInfoDialog = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml7 = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				restoreInfoDialog = true;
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

			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		{
			Intent intent = getIntent();

			if (intent != null && savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
		}

		resumeFromStart = false;
		// While the manager is already loading, no second request is made. The pending broadcast
		// delivers the playlist, and the refresh animation is resumed if the manager is expanding.
		if (!Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1628597145_8c285ea57e_track_types, R.array.Shoutcastradio_1628597145_8c285ea57e_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				long maxPlaylistAge = 60 * 60 * 24 * 1000; // One day.

				// With the info dialog open or its fetch pending, a max age of zero is passed to
				// the manager instead of one day.
				if (showingTrackInfo || restoreInfoDialog) {
					maxPlaylistAge = 0;
				}

				startPlaylistLoad(maxPlaylistAge);
			} else {
				// A fixed playlist is built straight from the resource arrays, so no manager
				// round-trip or save is needed.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Shoutcastradio_1628597145_8c285ea57e/radio_playlist_51";
				builder = builder.addTracks(this, R.array.Shoutcastradio_1628597145_8c285ea57e_track_files,
						R.array.Shoutcastradio_1628597145_8c285ea57e_track_titles,
						R.array.Shoutcastradio_1628597145_8c285ea57e_track_descriptions,
						R.array.Shoutcastradio_1628597145_8c285ea57e_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1628597145_8c285ea57e_track_types, R.array.Shoutcastradio_1628597145_8c285ea57e_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}
	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. Cancelling the progress dialog cancels the
	 * fetch and removes the dialog, so it is rebuilt the next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		
		switch (id) {
			case TRACK_INFO_DIALOG:
				{
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
					result = builder.create();
					
					break;
				}
			case TRACK_INFO_PROGRESS:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					result = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(TRACK_INFO_PROGRESS);
							}
						}
					});
					break;
				}
			default:
				{
					result = super.onCreateDialog(id);
					break;
				}
		}
		
		return result;
	}
	/**
	 * The refresh item is kept only when refreshNeeded is true. Once it exists, a refresh
	 * animation requested earlier is started. The final call is the superclass's three-argument
	 * overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean createdItems = true;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActionPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    return super.onCreateOptionsMenu(inflater, menu, createdItems);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any info fetch and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	/**
	 * For sharing, the service's now-playing text is used when it has a track, whichever playlist
	 * that is, skipping the "no track" placeholder. Otherwise the text is built from this
	 * playlist's current item, with the station name as the last fallback. The shuffle items leave
	 * handled false, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();

			// Analytics.
			{
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				String action = "Refresh";
				Analytics.logEvent("Radio", action, "Shoutcastradio_1628597145_8c285ea57e");
			}
			
			handled = true;
			break;		
		case R.id.share:
			String shareText = "";

			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				AudioItem streamInfo = null;
				
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				
				streamInfo = audioService.getCurrentItem();
				if (streamInfo != null && streamInfo.hasShareableUri()) {
		    		if (shareText.length() > 0) {
		    			shareText += " ";
		    		}
		    		
		    		shareText += streamInfo.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();

					shareText = buildNowPlayingText(currentItem);
				}
			}
			
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so setupAdapter can restore it later.
		saveScrollPosition();
		retainingInstance = false;
	}
	/**
	 * For the info dialog, each section's heading, underline and text are hidden together when its
	 * value is empty. For the progress dialog, the fetch starts here; live streams use
	 * StreamInfoTask, and files use AssetInfoTask or RemoteTrackInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (titleText != null) {
					String value;
					
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						value = trackInfoTitle;
					} else {
						value = getString(R.string.track_has_no_title);
					}
					
					titleText.setText(value);				
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View underline = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				underline = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				underline = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				underline = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				final ScrollView scrollView;
					
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout, when the
							// scroll range is known.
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
					
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS) {
			final AudioItem item = gettingTrackInfoItem;
			
			if (item != null) {
				StreamInfoTask stationClient = null;
				
				if (item.type.isLiveStream()) {
					// When the URI equals lastHtml7, the network fetch is skipped and empty info
					// is shown at once.
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfoItem = item;
						// Shoutcastradio_1628597145_8c285ea57e_DownloadListener keeps a failed status page in
						// lastHtml7 and shows the info (empty after a failure).
						StreamInfoTask.DownloadListener callback = new Shoutcastradio_1628597145_8c285ea57e_DownloadListener(this, item);
						stationClient = new StreamInfoTask(callback);
						trackInfoTask = stationClient;
						stationClient.execute(new String[] { item.uri });
					} else {
						showTrackInfoDialog(item, StreamInfo.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					AssetInfoTask assetTask = null;
					RemoteTrackInfoTask remoteTask = null;
					// Shoutcastradio_1628597145_8c285ea57e_TrackInfoCallback shows the file's tags.
					TrackInfoCallback callback = new Shoutcastradio_1628597145_8c285ea57e_TrackInfoCallback(this, item);
						
					if (item.isAsset()) {
						assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
							// Asset paths are prefixed with the playlist folder when one is set.
							// Folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().
									openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							
							// Removing the dialog is posted because this code runs while that same
							// dialog is being prepared.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					} else {
						remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item recorded, nothing can be fetched, so the progress dialog is closed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS);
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
	 * On a grant, the sound is set for the stored track index. A denial only clears the pending
	 * request. Unknown codes go to the superclass, and every path ends with the pending state
	 * cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
        switch (requestCode) {
    		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE: {
    	        if (grantResults.length > 0
    	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	        	setSoundFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
    	        }
    	        
    	        break;
    	    }
    		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
    	        if (grantResults.length > 0
    	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	        	setSoundFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
    	        }
    	        
    	        break;
    	    }
    		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
    	        if (grantResults.length > 0
    	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	        	setSoundFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
    	        }
    	        
    	        break;
    	    }
    	    default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	}
        }
        
        permissionRequestCode = -1;
    	pendingRingtoneType = -1;
	}
	/**
	 * For managed playlists, the manager's stored status decides the next step: EXPANDED expands
	 * again, SAVED reloads with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAge = 60 * 60 * 24 * 1000; // One day.
				startPlaylistLoad(maxPlaylistAge);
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
	 * The live scroll offset is read from the open info dialog so the restored dialog opens at the
	 * same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml7);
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
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds the audio service with the START action, and the cache service. cacheBound takes
	 * bindService's return value, so a failed bind is retried on the next start. Each receiver is
	 * registered only while its field is null, which pairs with the unregister-and-null in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceBinding) {
			Intent intent;
			serviceBinding = true;
			
			intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED");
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
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter;
			
			intentFilter = new IntentFilter("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		updatePlaybackUi();
	}
	/**
	 * Saves a managed playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. It also stops ticking and
	 * blinking, leaves the time visible, and forgets the cached title view and seek bar so the
	 * next start looks them up again and rewrites the title.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The service is unbound if connected or still binding. Both flags reset so onStart binds
		// again.
		if (serviceConnected || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no toolbar colour, and the panel background is kept. The text colour always
		// goes to applyThemeColor, where -1 means the theme's colour.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColor(textColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Every broadcast is ignored unless the service holds this playlist, so playback started from
	 * another screen does not change this screen. After any state change the list is redrawn so
	 * the row indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				switch (PlaybackState.valueOf(stateString)) {
					// Preparing shows the controls as playing, stops blinking and resets the time
					// to "0:00" before the track starts.
					case Preparing : {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing : {
						updatePlaybackUi();
						updatePlayControls(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Stopped : {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayControls(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop, the title is cleared unless it already shows the "no track"
						// placeholder.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Paused : {
						updatePlayControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. While the service is stopped,
				// non-empty text is blanked unless the placeholder is already showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
							&& audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Not used at the moment.				
			} else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {
				// Not used at the moment.				
			}
		}
	}
	/**
	 * A loaded or expanded playlist replaces this activity's playlist with the saved repeat mode,
	 * else off, then syncs it with the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * The match with the service is computed before the playlist field is swapped. No service
		 * gives false, and a service without a playlist gives true. LOADED also saves the
		 * playlist, refreshes the UI and resumes blinking when paused. EXPANDED stops the refresh
		 * animation whether or not a playlist arrived.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			Playlist newPlaylist;
			String action = intent.getAction();
			
			if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistMatchesAudioService = false;
				
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistMatchesAudioService = false;
				} else {
					playlistMatchesAudioService = true;
				}
				
				repeatMode = RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				shuffleMode = getShuffleMode();
				newPlaylist = Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					setupAdapter();					
					savePlaylist();
					
					if (playlistMatchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					} 
				}
			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be loaded, it is built again by expanding.
				expandPlaylist();
			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatchesAudioService = false;
				
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistMatchesAudioService = false;
				} else {
					playlistMatchesAudioService = true;
				}
				
				repeatMode = RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				shuffleMode = getShuffleMode();
				newPlaylist = Shoutcastradio_1628597145_8c285ea57e_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					setupAdapter();					
					
					if (playlistMatchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
					
				stopRefreshAnimation();
			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Not currently used.
			} else if ("com.mivorio.dev513556.app519050.Shoutcastradio_1628597145_8c285ea57e.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf throws on an unknown status string. Only
					// ERROR_EXPANDING stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING : {
							stopRefreshAnimation();
							break;
						}
						default : {
							break;
						}
					}
				}
			}
		}
	}
}
