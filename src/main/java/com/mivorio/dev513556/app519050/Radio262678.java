/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and next/previous requests to a bound AudioService by starting it
 * with action intents. onStart binds the audio and cache services and registers three local
 * broadcast receivers, and onStop undoes each of these, so service references and receivers are
 * live only between those two calls. Loading, expanding and saving the playlist run in a separate
 * playlist manager service. Its PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the field
 * playlist and hand it to the audio service. Per-track context actions set sounds after permission
 * checks, share text, show track or stream info in a dialog, or drive the audio cache.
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

public class Radio262678 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * True when Playlist.isExpandable reports the track arrays as expandable. It gates the reload
	 * in onRestart and the save in onStop, and it is kept across recreation as
	 * PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Read by refreshPlaylistView and the service connection to start track 0 once. onCreate
	 * clears it, and both readers clear it again after using it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in every
	 * onPause.
	 */
	private boolean retainedForConfig;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved as NeedRefreshAction.
	 */
	private boolean refreshNeeded;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can expand the item once it has found it.
	 */
	private boolean progressActionReady;
	private MenuItem refreshMenuItem;

	/**
	 * Track info dialog state (dialog id 2), filled by showTrackInfo or TrackInfoLoadedCallback
	 * and written to the saved state so the dialog keeps its content across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and cleared when a result,
	 * an error or a cancel arrives, and it is saved as GettingTrackInfo.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Written by TrackDownloadListener.onError; volatile so a write from another thread is seen by
	 * isNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	private View trackInfoView;

	private AudioService audioService;
	private Playlist playlist;
	/**
	 * True only between onServiceConnected and unbinding or disconnection.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice and onStop unbinds even
	 * before the connection callback has arrived.
	 */
	private boolean bindingRequested = false;

	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService for the cache, so a failed bind is not unbound in
	 * onStop.
	 */
	private boolean cacheBound;
	private TrackInfoHolder loadTask;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private PlaylistMetadataTask metadataTask;

	private LocalBroadcastManager broadcastManager;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
	 * permission dialogs and the settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the view is missing and saved as
	 * StatusText.
	 */
	private String statusText;

	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the shown one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Phase of the blinking time view; flipped on each blinker tick.
	 */
	private boolean blinkVisible = false;
	private int swatchColor;

	/**
	 * These flags gate which context menu entries appear and which groups onContextItemSelected
	 * acts on. Ringtone, notification and alarm start off, and share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	static private boolean autoStartEnabled = true;
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Created with the activity, so runnables posted here run on the activity's thread, in posting
	 * order.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Track index from the AutoPlayTrack extra on first creation, -1 for none; used once by
	 * refreshPlaylistView or onServiceConnected and then reset.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Builds the share text. For example, title "Song", artist "A", year "1999" and url u give
	 * "Song (A, 1999) u" inside the listening_to string. With no title only the URL is used, and a
	 * null item gives an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				// Parentheses are added only when at least one part is non-empty. For example,
				// only year "1999" gives "Song (1999)", and album "B" with year "1999" gives "Song
				// (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}

				// The uri is appended only when hasShareableUri holds. Otherwise the text is just
				// the title part.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			} else {
				// With an empty title the uri stands alone. If the uri is empty too, text stays ""
				// and the caller picks its own fallback.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty result is returned bare, not wrapped, so callers can test its length and
		// substitute the station name.
		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}

		return text;
	}

	/**
	 * Runs setTrackAsSound at once when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it
	 * asks for the permission, first through a confirm dialog when the system says a rationale is
	 * due. The pending fields keep the request so onRequestPermissionsResult can finish it with
	 * the same track and type.
	 */
	private void requestStorageAndSet(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The field still holds the requestCode stored at the top
										// of the method, so the permission result comes back under
										// 1, 2 or 3.
										ActivityCompat.requestPermissions(
												Radio262678.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining forgets the request, so a later permission
										// result or settings return has nothing to resume.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
						// Back or a touch outside the dialog is treated like declining.
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// The request code picks the RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm. Any other code sets nothing.
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The sound was handled right here, so nothing stays pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its max age extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver. The latter starts an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.action.LOAD", null, this,
				Radio262678_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262678_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called by TrackDownloadListener with the stream lookup result. The UI work is posted to
	 * handler, so it runs on the activity's thread after any work already queued there.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The task is dropped first, so a cancel of the progress dialog that still arrives finds
		// no task to cancel.
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Removes the progress dialog (id 3) before the info dialog (id 2) is shown.
					// removeDialog also makes onCreateDialog build a fresh progress dialog for the
					// next lookup.
					removeDialog(3);

					String statusText;
					// StreamInfo.empty() is compared by reference. Passing it, as onPrepareDialog
					// does for a uri equal to lastBadHtml, gives just the item title and an empty
					// status.
					if (info != null && info != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");

						// For example, title "Station" and song "Tune" give "Station", two line
						// separators, then "Tune". An empty song title leaves the item title
						// alone.
						trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + separator + separator +
								info.getSongTitle()) : item.title;

						// A non-zero status reads as online. The following lines are the listener
						// counts, peak, max and bitrate, each on its own line.
						statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string
								.metadata_status_offline) +
								separator + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) +
								separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
								separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
								separator + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						statusText = "";
					}
					trackInfoShoutcast = statusText;
					// A stream lookup has no artist, album or year, so onPrepareDialog hides those
					// three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The order is written to the field playlist and to the service's playlist, which may be
	 * different objects. It is then stored under PLAYLIST_MODE, so getPlaybackOrder returns it
	 * from now on and for the next launch.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		// This local hides the field from here on, so playlist below means the service's list.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so the preference is in place before any later
				// read.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and on the field playlist, then stores it under REPEAT_MODE.
	 * PlaylistManagerReceiver reads it back and applies it to every newly loaded or expanded list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or a
	 * touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
	 * service holds this screen's playlist, so a different list playing leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();

		// Views are looked up lazily and cached in the fields; a layout without the id leaves the
		// field null and skips the update.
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
	 * True for any non-null string except the one recorded in lastBadHtml. null gives false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the user to grant WRITE_SETTINGS in the system settings screen. The return arrives in
	 * onActivityResult under ACTIVITY_SETTINGS_PERMISSION. There it continues with
	 * requestStorageAndSet using the stored request code and track index.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string .write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's own package.
						intent.setData(Uri.parse("package:com.mivorio.dev513556.app519050"));
						startActivityForResult(intent, ACTIVITY_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands the freshly loaded playlist to the audio service, carrying over the
	 * service's current track and playback state when it plays the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list matches the field playlist, the index search below is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.matches((Object) playlist)) {
					// A service playing an unrelated list keeps it untouched. The method returns
					// before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the service's
					// current item. Otherwise the current item is found in the new list by item,
					// then by uri. For example, a current item that moved from position 2 to 5 is
					// found at 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
					// An index of -1 or one outside the new list leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied whenever the service has a playlist, so the loaded list
				// shows the live playing or paused state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service has no playlist yet. The new list is then installed
			// with its own index and state.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * null or empty text shows nothing. Otherwise the shared toast gets the new text and is shown
	 * again.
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
	 * Value passed to StationNames for the share fallback text; -1 until onCreate fills in the
	 * default.
	 */
	int accentColor = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio262678_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Color last applied to the play, pause and stop icons and to the two text views, and the tint
	 * derived from it; both are updated by applyToolbarColor.
	 */
	private int iconColor = -536870913;
	private int iconTint = -536870913;

	/**
	 * -1 means take the text color of the toolbar theme. Any other value is used as given. If the
	 * theme attribute resolves to 0 while color is -1, iconColor keeps its previous value.
	 * iconTint becomes the theme's accent color for iconColor. The buttons and text views are
	 * colored with iconColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				color = iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
			}
		} else {
			iconColor = color;
		}

		iconTint = iconColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			iconTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Inflates the controls, wires the listeners and restores dialog and menu state. It then
	 * either starts an asynchronous load of the saved playlist (the expandable case) or builds the
	 * playlist from resource arrays at once. The audio service is not bound yet, so auto-play
	 * waits for onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio262678_activity_title);

		// The radio controls layout is put in the stub's place. If inflation yields nothing, the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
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
		if (seekBarView != null) {
			seekBarView.setOnSeekBarChangeListener(seekListener);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
		// it can skip relayout of itself.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Set only once; a later onCreate on the same instance keeps the value.
		if (accentColor == -1) {
			accentColor = StationNames.getDefaultIndex(this);
		}

		// true while track info is shown or still being fetched
		boolean trackInfoActive;
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			// The key "LastBad7Html" must stay equal to the one used in onSaveInstanceState, or
			// the value is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was cut off by recreation. Counting it as active
			// makes the load below use max age 0.
			if (pendingTrackItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title text back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on first creation, so a rotation does not replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// No load is running in the manager, so this instance decides how the playlist is
		// obtained.
		if (!Radio262678_PlaylistManager.isLoading(this)) {
			Playlist.PlaylistBuilder pb = null;
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio262678_track_types, R.array
					.Radio262678_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours. Max age 0 is passed while track info is shown or being
				// fetched.
				long maxAge = 86400000;
				if (showingTrackInfo || trackInfoActive) {
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			} else {
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays and shown right away.
				pb = new Playlist.PlaylistBuilder(this);
				pb.name = "Radio262678/radio_playlist_14";
				pb = pb.addTracks(this,
						R.array.Radio262678_track_files,
						R.array.Radio262678_track_titles,
						R.array.Radio262678_track_descriptions,
						R.array.Radio262678_track_types);
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				pb.shuffleMode = getPlaybackOrder();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				pb.ownerClassName = getClass().getName();

				playlist = pb.build();

				refreshPlaylistView();
			}
		} else {
			// A load is already running, for example after a rotation. The flags are recomputed
			// only on first creation, because saved state already carries them otherwise. The
			// spinner shows if an expansion is under way.
			if (savedInstanceState == null) {
				playlistExpandable =  Playlist.isExpandable(this, R.array.Radio262678_track_types,
						R.array.Radio262678_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio262678_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Runs on every showDialog call, after onCreateDialog has built the dialog once. For id 2 it
	 * fills the info view and hides each heading, divider and text whose value is empty. For id 3
	 * it starts the lookup that fits pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// trackInfoView is set by onCreateDialog(2). Without it, or when showingTrackInfo
				// is false, the dialog is shown unchanged.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title text instead.
						String title = "";
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					// Artist, album, year, stream status and description each follow one pattern.
					// A non-empty value shows its heading, divider and text. An empty value hides
					// all three.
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
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting makes the scroll run after the text has been laid out,
								// so it restores the trackInfoScrollY saved in
								// onSaveInstanceState.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							break;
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
						break;
					}
				}
				break;
			}

			case 3: {
				// A live stream gets a StreamInfoTask whose listener calls showTrackInfo. A uri
				// equal to lastBadHtml skips the request and shows only the title.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							TrackDownloadListener callback = new TrackDownloadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						// Any other item gets a TrackInfoLoadedCallback fed either from a bundled
						// asset or from a remote lookup of its uri.
						pendingTrackItem = item;
						TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try {
								String assetPath = item.uri;
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
								// A null or empty folder opens the uri as given. Without a
								// playlist, Playlist.DEFAULT_AUDIO_FOLDER is used.
								String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_AUDIO_FOLDER;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[] { assetFd });
							} catch (IOException ex) {
								ex.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException. Every caller here passes one of the three types.
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Selects index in the field playlist, installs that playlist in the service and starts the
	 * service with its play action and TRACK_INDEX. The service is started only when the adapter
	 * has an item at index and the service is bound. Otherwise only the playlist's current index
	 * changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached view makes updatePlaybackUi fetch the new now-playing text.
			trackTitleView = null;
			// Binding with the same intent covers a service that disconnected after being bound.
			// The UI is refreshed in onServiceConnected in that case.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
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
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays. The request
	 * carries the file name and SAVE_AFTER_EXPANDING. The answer arrives as PLAYLIST_EXPANDED, or
	 * as ERROR with ERROR_EXPANDING, and both hide the spinner shown here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio262678_PlaylistManager.class);

		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.name = "Radio262678/radio_playlist_14";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getPlaybackOrder();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.ownerClassName = getClass().getName();
		Playlist p = pb.build();
		// The empty playlist with this screen's name, order and repeat mode is handed to the
		// manager before the service is started, so it is in place when the intent is handled.
		Radio262678_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio262678_track_files);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio262678_track_titles);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio262678_track_descriptions);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio262678_track_types);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262678_playlist.json");
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls back
	 * to the position stored by saveListState. With a bound service it consumes autoPlayTrack, or
	 * else autoPlayPending for track 0. Playback starts only when the service is stopped, or
	 * paused on another list, so a paused track of this list is never restarted.
	 */
	private void refreshPlaylistView() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio262678);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Without a bound service, auto-play is left for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Neither request is pending, so there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio262678");
	}

	/**
	 * The group id selects the action in onContextItemSelected, and the item id carries the track
	 * position. Groups are 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share. Nothing is
	 * added for an invalid position.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones also need a phone radio; hasPhoneRadio is false only for PHONE_TYPE_NONE.
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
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
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An item id of -1 carries no track position and is left to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// The order is WRITE_SETTINGS first, then storage. Without WRITE_SETTINGS the
					// request waits for the settings screen and resumes from onActivityResult.
					if (canWriteSettings()) {
						requestStorageAndSet(1, id);
					} else {
						requestWriteSettings(1, id);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, id);
					} else {
						requestWriteSettings(2, id);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, id);
					} else {
						requestWriteSettings(3, id);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					String text = "";
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							text = describeTrack(track);

							// An item with no title and no uri is shared as listening_to with the
							// station name from StationNames.
							if (text.length() == 0) {
								text = StationNames.getName(this, accentColor);
								text = getString(R.string.listening_to, text);
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Stores the item and opens the progress dialog. onPrepareDialog(3) then starts the
			// lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					int index = id;
					AudioItem track = playlist.getItem(index);
					// Live streams and items that are not downloadable are skipped without
					// feedback.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Two request codes from RequestCodes.next() keep the two
						// PendingIntents apart. PendingIntents whose intents differ only in extras
						// and share a request code are treated as one.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.mivorio.dev513556.app519050.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
						if (p != null) {
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_MANAGER_PREFIX",
								Radio262678_PlaylistManager.getNamePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev513556.app519050.extra.TITLE", title);
						}
						Intent intent = Radio262678_PlaylistManager.createLoadIntent(this, "Radio262678_playlist.json");
						// The load intent travels inside the play intent as PLAYLIST_LOAD_INTENT,
						// so it is available when playback starts after the download.
						PendingIntent pi = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
						playIntent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYLIST_LOAD_INTENT", pi);
						PendingIntent afterDownload = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (afterDownload != null) {
							// With a bound cache the download is requested directly. Otherwise an
							// AUTOPLAY DOWNLOAD intent starts the cache service with afterDownload
							// attached.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, afterDownload);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY_INTENT",
										afterDownload);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio262678");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
									.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only, without playback afterwards; a bound cache queues it, otherwise the
			// cache service is started with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					int index = id;
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev513556.app519050.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(track.uri);
						}
					}
				}
				break;

			// Cancelling needs a bound cache; otherwise nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					int index = id;
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(id);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio262678");
				break;

			// Pause and stop (group 17) act only when the service holds this playlist and id is
			// its current track.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex
							(id);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
								.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex
							(id);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
								.getClass());
						startService(intent);
					}
				}
				break;

			// On the current track, playback stops and the stored progress goes to 0. On another
			// track only the progress is reset, and that needs a bound cache. The list is redrawn
			// only when one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex
							(id);
					boolean listChanged;
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						listChanged = true;

						if (audioCacheService != null) {
							String uri = playlist.getUri(id);
							audioCacheService.setProgress(uri, 0);
						}
					} else if (audioCacheService != null) {
						String uri = playlist.getUri(id);
						audioCacheService.setProgress(uri, 0);
						listChanged = true;
					} else {
						listChanged = false;
					}
					if (listChanged) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// A bound cache deletes the file directly; otherwise a DELETE intent starts the cache
			// service.
			case 19:
				if (playlist != null) {
					int index = id;
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev513556.app519050.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev513556.app519050.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.delete(track.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a phone radio for ringtones. Each failure shows a long toast. Otherwise
	 * SetRingtoneService is started with the item, the playlist folder and the type. Its
	 * broadcasts go to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int type) {
		boolean mounted = isExternalStorageMounted();

		if (mounted) {
			if (playlist != null) {
				AudioItem item = !playlist.isValidIndex(index) ? null : playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Private preferences holding PLAYLIST_MODE and REPEAT_MODE, read and written by the playback
	 * order and repeat code and by PlaylistManagerReceiver.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev513556.app519050.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored preference wins, then the field playlist's order, then the service's, then
	 * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored name matches no
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", null);
			if (name != null) {
				result = Playlist.ShuffleMode.valueOf(name);
			}
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Reads from this activity's own preferences (getPreferences), which saveListState writes; 0,
	 * the top, when nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
	 * playlist's state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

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
	 * Before onCreateOptionsMenu has found the refresh item, the request is only remembered in
	 * progressActionReady.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActionReady = false;
		} else {
			progressActionReady = true;
		}
	}

	/**
	 * Also clears any remembered request, so a later menu creation does not show a stale spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActionReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is fetched only when
	 * trackTitleView is null, which playTrack and onStop force. A position of -1 shows "0:00".
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String elapsedText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(elapsedText);

				boolean isPlaying = audioService.isPlaying();

				if (isPlaying && currentTimeView != null) {
					// removeCallbacks comes before postDelayed so repeated calls keep one pending
					// tick, not several stacked at 1000 ms intervals.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Runs in the background over every item of the activity's playlist. It reconciles the cache's
	 * record with the file on disk and with the player's state. It returns whether any record
	 * changed, so onPostExecute can redraw the list. The activity field must be set before
	 * execute, as cacheConnection does.
	 */
	final class PlaylistMetadataTask extends AsyncTask {
		Radio262678 activity;

		@Override
		protected final Object doInBackground(Object[] param) {
			boolean refreshNeeded = false;
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;

			if (currentPlaylist != null && cache != null) {
				boolean online = NetworkState.isConnected();

				AudioService player = activity.audioService;
				if (player != null) {
					boolean playing = currentPlaylist.isSamePlaylist(player.getPlaylist());
					// When the service holds another list, AudioItem.empty() stands in for the
					// current item, so same is false for every item.
					AudioItem current = playing ? player.getCurrentItem() : AudioItem.empty();

					int pos = 0;
					// isCancelled is checked each round, so the cancel(true) in onStop ends the
					// loop early.
					for (int n = currentPlaylist.size(); pos < n && !isCancelled(); ++pos) {
						AudioItem item = currentPlaylist.getItem(pos);
						if (item != null) {
							String uri = item.uri;
							boolean same = item.matches(current);

							if (cache.contains(uri)) {
								CacheItem cacheItem = cache.getCacheItem(uri);

								// A record marked cached whose file is gone, or has no file name,
								// is marked not cached.
								if (cacheItem.cached) {
									boolean exists = false;
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(cache.getCachePath
												(cacheItem.fileName));
										exists = file.exists();
									}

									if (!exists) {
										cache.setCached(uri, false);
										refreshNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(cache.getCachePath
												(cacheItem.fileName));
										exists = file.exists();
									}

									if (exists) {
										cache.setCached(uri, true);
									} else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}

									refreshNeeded = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are requeued only while online, and only for
								// downloadable items that are not live streams.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState
										  .STREAMING) {
									if (!playing || !same) {
										cache.setState(uri, CacheItem.CacheState.STOPPED);
										refreshNeeded = true;
									}
								}
							}

							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves it as it
							// is.
							if (playing && same) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										cache.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										cache.setState(uri, CacheItem.CacheState.PLAYING);
									}
									refreshNeeded = true;
								} else if (player.isPaused()) {
									cache.setState(uri, CacheItem.CacheState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only the file checks run.
					int pos = 0;
					for (int n = currentPlaylist.size(); pos < n && !isCancelled(); ++pos) {
						AudioItem item = currentPlaylist.getItem(pos);
						if (item != null) {
							String uri = item.uri;

							if (cache.contains(uri)) {
								CacheItem cacheItem = cache.getCacheItem(uri);

								if (cacheItem.cached) {
									boolean exists = false;
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(cache.getCachePath
												(cacheItem.fileName));
										exists = file.exists();
									}

									if (!exists) {
										cache.setCached(uri, false);
										refreshNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(cache.getCachePath
												(cacheItem.fileName));
										exists = file.exists();
									}

									if (exists) {
										cache.setCached(uri, true);
									} else {
										cache.setState(uri, CacheItem.CacheState.NONE);
									}

									refreshNeeded = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return refreshNeeded;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object param) {
			// A cancelled task skips the redraw even if records changed.
			boolean refreshNeeded = (Boolean)param;

			if (!isCancelled() && refreshNeeded) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchId, int iconId) {
		// A swatch of -1 leaves the control bar's background as it is. The icon color is applied
		// either way.
		if (swatchId != -1) {
			swatchColor = swatchId;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(iconId);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity hands over a non-configuration instance; onPause clears the mark
		// again.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every key here must match the one read back in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing. Otherwise the last
		// stored value is saved.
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
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActionReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the three receivers. Each step is guarded,
	 * so a repeated call adds nothing. updatePlaybackUi at the end does nothing until the service
	 * connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// The START intent carries PLAYER_TYPE 3, the same value written to
		// audioService.playerType elsewhere in this class.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.mivorio.dev513556.app519050.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		updatePlaybackUi();
	}

	/**
	 * After a stop, an expandable list is brought back up to date. EXPANDED status expands again.
	 * SAVED reloads the file with a 24-hour max age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio262678_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				startPlaylistLoad(maxAge);
			}
		}
	}

	/**
	 * Undoes onStart in reverse: saves the playlist unless a save is already running, cancels the
	 * metadata task, unbinds both services and unregisters the receivers. audioService keeps its
	 * reference until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio262678_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// A connection passed to bindService is unbound even before onServiceConnected, so
		// bindingRequested alone is enough.
		if (serviceBound || bindingRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingRequested = false;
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

		// Dropping the cached views makes the next updatePlaybackUi and progressUpdater look them
		// up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Called once per id until removeDialog. Dialog 2 shows the track info view and clears
	 * showingTrackInfo on OK or cancel. Dialog 3 is the indeterminate progress shown while a
	 * lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and forgets the item.
						// removeDialog makes the next lookup get a fresh dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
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
	 * Hands the field playlist to the manager and starts a SAVE to the JSON file; the manager
	 * answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.action.SAVE", null, this,
				Radio262678_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.FILENAME", "Radio262678_playlist.json");

		Playlist p = playlist;
		Radio262678_PlaylistManager.setCurrentPlaylist(p);

		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing on, the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (this.shareActionEnabled) {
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

		// The refresh item stays only when refreshNeeded is set. A spinner request made before it
		// existed is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup and stops the blinker before the activity goes away, then drops
		// the service reference.
		TrackInfoTask task = pendingTask;
		if (task != null) {
			task.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// Uses the service's now-playing text, unless it equals no_track, plus a shareable
			// uri. Without a current track in the service, the playlist's current item is
			// described instead. Empty text falls back to listening_to with the station name.
			case R.id.share: {
				String nowText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0) {
						String noTrackText = getString(R.string.no_track);
						if (!text.equals(noTrackText)){
							text = getString(R.string.listening_to, text);
							nowText = text;
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowText.length() > 0) {
							nowText += " ";
						}
						nowText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					String text = describeTrack(playlist.getCurrentItem());
					nowText = text;
				}
				if (nowText.length() == 0) {
					nowText = StationNames.getName(this, accentColor);
					nowText = getString(R.string.listening_to, nowText);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowText);
				startActivity(sendIntent);
				result = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved first, so refreshPlaylistView can return to it
				// after the expanded list arrives.
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio262678");

				result = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaybackOrder(order, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				setPlaybackOrder(order, null);
				break;
			}
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is written on every pause, so restoreListPosition finds it after any
		// return.
		saveListState();
		retainedForConfig = false;
	}

	/**
	 * An empty result array, as for a cancelled request, or a denial does nothing. Codes 1 to 3
	 * finish with the stored track index. Every path clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code for the WRITE_SETTINGS screen, kept apart from the 1 to 3 permission codes.
	 */
	private static final int ACTIVITY_SETTINGS_PERMISSION = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTIVITY_SETTINGS_PERMISSION:
				// Permission is checked again with canWriteSettings; resultCode is not used. A
				// grant with a request still pending continues to the storage check.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches the control bar buttons. Prev and next go to the service only when it holds this
	 * playlist. Otherwise they just move the local current index and redraw. Shuffle toggles the
	 * order. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					int index = 0;
					// The playlist's current index is sent as TRACK_INDEX; without a playlist it
					// is 0.
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev513556.app519050.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio262678");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode order = getPlaybackOrder();
				String message = null;

				if (order == Playlist.ShuffleMode.SEQUENTIAL) {
					order = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					order = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}

				setPlaybackOrder(order, message);
			} else if (id == R.id.indicator_repeat) {
				String message = null;

				// A missing playlist or repeat mode counts as OFF, so the first press selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
				}

				setRepeatMode(mode, message);
			}
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible. It is started on Preparing,
	 * Stopped and Playing, and stopped on Paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (Radio262678.this.currentTimeView != null) {
				if (blinkVisible) {
					Radio262678.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Radio262678.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Where the user lets go of the seek bar, the same share of the track is played from.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new AudioSeekListener() {
		// Returns null when the service holds another playlist, so this screen's seek bar has no
		// player to move then.
		@Override
		AudioService getAudioService() {
			return isCurrentPlaylistPlaying() ? audioService : null;
		}
	};
	/**
	 * Shows the position and posts itself again every 1000 ms for as long as the service reports
	 * playing. It uses the seek bar when present, else the time view. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String elapsedText = TimeFormatter.format(position);
						setCurrentTimeText(elapsedText);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String elapsedText = TimeFormatter.format(position);
						setCurrentTimeText(elapsedText);
					} else {
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect it refreshes the UI and stops the blinker if this list is paused. An empty
	 * service gets this playlist. A service holding the same playlist lends its object to the
	 * activity and adapter, so both share one index and state. A different list is left alone.
	 * Pending auto-play is then started without the stopped or paused check that
	 * refreshPlaylistView makes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
			public final void onServiceConnected(ComponentName component, IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				updatePlaybackUi();
				if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.stop();
					}
				}
				if (playlist == null || audioService == null) {
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			public final void onServiceDisconnected(ComponentName component) {
				// Only the bound flag is cleared; audioService keeps its last reference.
				serviceBound = false;
			}
		};

	/**
	 * The cache switches to the shared cache file and merges this screen's file into it. Then a
	 * metadata task is started to reconcile the records with the disk and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio262678_cache.dat");
			metadataTask = new PlaylistMetadataTask();
			metadataTask.activity = Radio262678.this;
			metadataTask.execute();
		}

		public final void onServiceDisconnected(ComponentName component) {
			loadTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Broadcasts are ignored while the service holds another playlist. STATE_CHANGED updates the
	 * buttons, the blinker and the seek bar and then redraws the list. POSITION_CHANGED moves the
	 * seek bar and time. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev513556.app519050.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.STATE");
				intent.getIntExtra("com.mivorio.dev513556.app519050.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or names no constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On Stopped the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						if (currentTimeView != null) {
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev513556.app519050.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev513556.app519050.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, new text is blanked
				// unless the title currently shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev513556.app519050.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev513556.app519050.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev513556.app519050.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the field playlist, apply the stored repeat
	 * mode and order, sync the service and redraw. Only the loaded case saves and refreshes
	 * playback UI. PLAYLIST_NOT_LOADED starts an expansion. An ERROR with ERROR_EXPANDING hides
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares against the old list. A
				// service with no playlist counts as the same.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Radio262678_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded list takes the saved repeat mode, else OFF, and the order from
					// getPlaybackOrder, whatever the file held.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Saving after a load writes the list back with the applied modes.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Radio262678_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshSpinner();
			} else if ("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev513556.app519050.Radio262678.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev513556.app519050.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status extra names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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
			final String action = intent.getAction();

			if ("com.mivorio.dev513556.app519050.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev513556.app519050.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/** The track info helpers: the finished task is let go. */
	void clearTrackInfo() {
		pendingTask = null;
	}

	void prepareTrackInfoDialog() {
		// A newly shown info dialog starts scrolled to the top.
		trackInfoScrollY = 0;
	}

	/** No item is waiting for track info any more. */
	void updateTrackInfoViews() {
		pendingTrackItem = null;
	}

	/**
	 * Passes stream info for one item to the radio screen. (Written here as a nested class: the
	 * top-level name TrackDownloadListener is Radio251805's.)
	 */
	static final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
		final Radio262678 radio;
		final AudioItem item;

		TrackDownloadListener(Radio262678 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo info) {
			radio.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String html, int errorCode) {
			// Only codes -3 and -1 record the string, and isNewHtml then skips a new stream
			// request for it. Other codes leave lastBadHtml as it is.
			if ((errorCode == -3) || (errorCode == -1)) {
				radio.lastBadHtml = html;
			}
		}
	}

	/**
	 * Closes the loading dialog and reports the failure with a long toast. (Nested: the top-level
	 * name is Radio262677's.)
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Radio262678 radio;

		TrackInfoErrorRunnable(Radio262678 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			//Remove the 'loading track info' dialog
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the track info fields from a lookup result and opens the dialog. (Nested: the
	 * top-level name is Radio262677's.)
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Radio262678 radio;
		final AudioItem item;

		TrackInfoLoadedCallback(Radio262678 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		/**
		 * Removes the progress dialog, drops the finished task, then fills the fields. A null info
		 * gives empty artist, album and year, and the stream status is always empty, so
		 * onPrepareDialog hides those sections. Clearing pendingTrackItem before showDialog(2)
		 * means a recreation does not restart the lookup.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info) {
			//Remove the 'loading track info' dialog
			radio.removeDialog(3);

			radio.clearTrackInfo();
			radio.trackInfoTitle = item.title;
			if (info != null) {
				radio.trackInfoArtist = info.artist;
				radio.trackInfoAlbum = info.album;
				radio.trackInfoYear = info.year;
			}
			else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}

			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.updateTrackInfoViews();

			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			//Show the 'track info' dialog
			radio.showDialog(2);
		}
	}
}
